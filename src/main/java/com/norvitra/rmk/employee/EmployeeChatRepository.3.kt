package com.norvitra.rmk.employee

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import kotlinx.coroutines.coroutineScope

/**
 * Every request sends the session's current access token as a bearer token.
 */
class EmployeeChatRepository(
    private val session: EmployeeSession,
    private val client: HttpClient,
    private val matrixSync: EmployeeMatrixSync,
) {
    suspend fun openClientDm(inn: String): String {
        // The INN is encoded as a single path segment, so a slash or other reserved character in
        // it cannot change which endpoint is called.
        val response = client.post("https://employee-backend.example/contractors/${inn.encodeURLPathPart()}/contact/dm") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(EmptyBody())
        }
        // The status is checked before the body is decoded as EmployeeDmResponse.
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось открыть SayChat с клиентом")
        // The room is passed to matrixSync before its id is returned, so callers get an id that
        // sync has already been asked to handle.
        return response.body<EmployeeDmResponse>().roomId.also { matrixSync.ensureRoom(it) }
    }

    suspend fun loadGroupRooms(): List<EmployeeGroupRoomPreview> {
        val response = client.get("https://employee-backend.example/rooms/groups") {
            bearerAuth(session.accessToken)
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось загрузить группы")
        return response.body()
    }

    suspend fun loadClientCases(): List<EmployeeClientCasePreview> {
        val response = client.get("https://employee-backend.example/rooms/client-cases") {
            bearerAuth(session.accessToken)
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось загрузить новые заявки")
        val cases = response.body<List<EmployeeClientCasePreview>>()
        return coroutineScope { cases }
    }

}
