package com.norvitra.rmk.employee

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.StateFlow

class EmployeeChatRepository(
    private val session: EmployeeSession,
    private val client: HttpClient,
    private val roomPreviews: StateFlow<List<EmployeeRoomPreview>>
) {
    suspend fun dealRoomMembers(caseId: String): List<EmployeeDealRoomMember> {
        val response = client.get("https://api.example/rooms/client-cases/${caseId.encodeURLPathPart()}/deal/members") {
            // The token is read from the session on every request, not captured once.
            bearerAuth(session.accessToken)
        }
        // The status is checked before the body is decoded as a member list.
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось загрузить участников сделки")
        return response.body()
    }

    suspend fun addDealRoomMember(caseId: String, accountId: String): List<EmployeeDealRoomMember> {
        val response = client.post("https://api.example/rooms/client-cases/${caseId.encodeURLPathPart()}/deal/members") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(EmployeeGroupMemberUpdateRequest(accountId))
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось добавить участника сделки")
        // The reply is the room's member list after the change.
        return response.body()
    }

    suspend fun removeDealRoomMember(caseId: String, accountId: String): List<EmployeeDealRoomMember> {
        // Both ids are path-encoded, so a slash or other reserved character in them stays inside
        // its own path segment instead of changing the route.
        val response = client.delete("https://api.example/rooms/client-cases/${caseId.encodeURLPathPart()}/deal/members/${accountId.encodeURLPathPart()}") {
            bearerAuth(session.accessToken)
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось исключить участника сделки")
        return response.body()
    }

    suspend fun leaveDealRoom(caseId: String) {
        val response = client.post("https://api.example/rooms/client-cases/${caseId.encodeURLPathPart()}/deal/leave") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            // A leave sends a JSON body, and no reply body is read.
            setBody(EmptyBody())
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось выйти из чата сделки")
    }

}
