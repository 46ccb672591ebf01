package com.norvitra.rmk.employee

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess

class EmployeeChatRepository(
    private val session: EmployeeSession,
    private val client: HttpClient,
) {
    /**
     * Сохраняет черновик договора кейса. Не-2xx ответы бросают
     * [IllegalStateException] с деталью сервера, а без неё — с общим
     * текстом и кодом ответа.
     */
    suspend fun saveContractDraft(
        caseId: String,
        payload: ContractDraftUpdateRequest,
    ): ContractDraftEnvelope {
        // caseId is percent-encoded so a slash or space in it stays inside one path segment.
        val response = client.put("https://crm.example/rooms/client-cases/${caseId.encodeURLPathPart()}/contract-draft") {
            // The token is read from the session on every call, so a token replaced in the session
            // is used by the next request.
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // If the error body does not parse, or has no detail, the caller gets a generic message
        // with the status code instead.
        val detail = runCatching { response.body<ContractApiError>().detail }.getOrNull()
        throw IllegalStateException(detail ?: "Не удалось сохранить договор (${response.status.value})")
    }

    /**
     * Формирует договор на сервере. При не-2xx ответе бросает `detail`
     * сервера, а без неё — общий текст с кодом ответа.
     */
    suspend fun generateContract(caseId: String): GeneratedContractResponse {
        val response =
            client.post("https://crm.example/rooms/client-cases/${caseId.encodeURLPathPart()}/contracts/generate") {
                bearerAuth(session.accessToken)
                contentType(ContentType.Application.Json)
                // An EmptyBody instance goes out as the body, matching the declared JSON content
                // type.
                setBody(EmptyBody())
            }
        if (response.status.isSuccess()) {
            return response.body()
        }
        val detail = runCatching { response.body<ContractApiError>().detail }.getOrNull()
        throw IllegalStateException(detail ?: "Не удалось сформировать договор (${response.status.value})")
    }

}
