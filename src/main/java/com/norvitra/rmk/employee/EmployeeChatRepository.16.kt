package com.norvitra.rmk.employee

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess

class EmployeeChatRepository(
    private val session: EmployeeSession,
    private val client: HttpClient,
    private val matrixSync: EmployeeMatrixSync,
) {
    suspend fun addGroupMember(roomId: String, accountId: String): EmployeeGroupRoomPreview {
        // Encoding keeps a room id containing '/' or '?' inside one path segment; the member id on
        // the delete path is encoded the same way.
        val response = client.post("https://api.example/rooms/groups/${roomId.encodeURLPathPart()}/members") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(EmployeeGroupMemberUpdateRequest(accountId))
        }
        // The status is checked before the body is read, so an error response is never decoded as
        // a room preview.
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось добавить сотрудника")
        val room = response.body<EmployeeGroupRoomPreview>()
        // Sync runs only after success and uses the room the server returned, so the Matrix side
        // follows the server's member list rather than the requested change.
        matrixSync.ensureGroup(room)
        return room
    }

    suspend fun removeGroupMember(roomId: String, accountId: String): EmployeeGroupRoomPreview {
        val response = client.delete("https://api.example/rooms/groups/${roomId.encodeURLPathPart()}/members/${accountId.encodeURLPathPart()}") {
            bearerAuth(session.accessToken)
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось исключить сотрудника")
        val room = response.body<EmployeeGroupRoomPreview>()
        matrixSync.ensureGroup(room)
        return room
    }

    suspend fun leaveGroup(roomId: String) {
        val response = client.post("https://api.example/rooms/groups/${roomId.encodeURLPathPart()}/leave") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(EmptyBody())
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось покинуть группу")
        // Reload the remaining groups so the Matrix side drops the one just left
        matrixSync.refreshGroupSeeds(loadGroupRooms())
    }
}
