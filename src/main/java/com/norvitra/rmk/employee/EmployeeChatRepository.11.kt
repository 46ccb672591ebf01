package com.norvitra.rmk.employee

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess

class EmployeeChatRepository(
    private val session: EmployeeSession,
    private val client: HttpClient,
) {
    suspend fun loadSalesManagers(): List<ContractorManagerOption> {
        val response = client.get("https://api.service.example/contractors/managers") { bearerAuth(session.getAccessToken()) }
        // The status is checked before the body is read, so an error response is never decoded as
        // a manager list.
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось загрузить менеджеров")
        return response.body()
    }

    suspend fun assignClientCaseManager(caseId: String, managerAccountId: String): EmployeeClientCasePreview {
        // caseId is path-encoded so a value containing "/" or "?" stays one path segment and
        // cannot point the request at a different route.
        val response = client.patch("https://api.service.example/rooms/client-cases/${caseId.encodeURLPathPart()}/manager") {
            bearerAuth(session.getAccessToken())
            contentType(ContentType.Application.Json)
            setBody(ClientCaseManagerAssignmentRequest(managerAccountId))
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось назначить менеджера")
        return response.body()
    }

    /**
     * returnAt defaults to null and is passed as-is in the request body.
     */
    suspend fun archiveClientCase(caseId: String, kind: String, reason: String, returnAt: String? = null): EmployeeClientCasePreview {
        val response = client.patch("https://api.service.example/rooms/client-cases/${caseId.encodeURLPathPart()}/archive") {
            bearerAuth(session.getAccessToken())
            contentType(ContentType.Application.Json)
            setBody(ClientCaseArchiveRequest(kind, reason, returnAt))
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось изменить состояние заявки или сделки")
        return response.body()
    }
}
