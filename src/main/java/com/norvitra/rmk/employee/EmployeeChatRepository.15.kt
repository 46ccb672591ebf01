package com.norvitra.rmk.employee

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess

// Group calls that create, update and list chat rooms on the server,
// and check each response.
class EmployeeChatRepository(
    private val session: EmployeeSession,
    private val client: HttpClient,
    private val matrixSync: EmployeeMatrixSync
) {

    suspend fun createGroup(
        name: String,
        topic: String,
        avatarMxc: String,
        memberAccountIds: List<String>
    ): EmployeeGroupRoomPreview {
        val response = client.post("https://chat-api.example/rooms/groups") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            // Duplicate account ids are dropped, keeping first-seen order, so the request never
            // lists the same member twice.
            setBody(
                EmployeeGroupCreateRequest(
                    name = name,
                    topic = topic,
                    avatarMxc = avatarMxc,
                    memberAccountIds = memberAccountIds.distinct()
                )
            )
        }
        // The status is checked before the body is decoded as a group.
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось создать группу")
        val group = response.body<EmployeeGroupRoomPreview>()
        // Local sync uses the group the server returned, not the input values, and runs only after
        // the status check, before the caller gets the result.
        matrixSync.ensureGroup(group)
        return group
    }

    suspend fun updateGroup(
        roomId: String,
        name: String,
        topic: String,
        avatarMxc: String
    ): EmployeeGroupRoomPreview {
        // The room id is path-encoded so characters such as "/" stay within one path segment.
        val response = client.patch("https://chat-api.example/rooms/groups/${roomId.encodeURLPathPart()}") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(EmployeeGroupUpdateRequest(name = name, topic = topic, avatarMxc = avatarMxc))
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось сохранить комнату")
        val group = response.body<EmployeeGroupRoomPreview>()
        matrixSync.ensureGroup(group)
        return group
    }

    /**
     * Unlike create and update, this does not sync anything locally.
     */
    suspend fun groupMembers(roomId: String): List<EmployeeGroupMember> {
        val response = client.get("https://chat-api.example/rooms/groups/${roomId.encodeURLPathPart()}/members") {
            bearerAuth(session.accessToken)
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось загрузить участников")
        return response.body()
    }

}
