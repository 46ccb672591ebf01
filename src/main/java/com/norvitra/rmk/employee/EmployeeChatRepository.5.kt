package com.norvitra.rmk.employee

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess

class EmployeeChatRepository(
    private val session: EmployeeSession,
    private val client: HttpClient,
) {

    suspend fun loadContractDraft(caseId: String): ContractDraftEnvelope {
        // caseId is path-encoded so a slash or "?" in it stays inside one segment instead of
        // changing the route.
        val response = client.get(
            "https://crm.example/rooms/client-cases/${caseId.encodeURLPathPart()}/contract-draft"
        ) {
            // The token is read from the session on every call, so a replaced token applies to the
            // next request.
            bearerAuth(session.accessToken)
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Prefer the server's error detail; fall back to a generic message with the status code.
        val message = runCatching { response.body<ContractApiError>().detail }.getOrNull()
            ?: "Не удалось загрузить договор (${response.status.value})"
        // Throws IllegalStateException; callers see only the message, not the status object.
        error(message)
    }

    suspend fun loadContractEditor(caseId: String): ContractEditorContext {
        val response = client.get(
            "https://crm.example/rooms/client-cases/${caseId.encodeURLPathPart()}/contract-editor"
        ) {
            bearerAuth(session.accessToken)
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Prefer the server's error detail; fall back to a generic message with the status code.
        val message = runCatching { response.body<ContractApiError>().detail }.getOrNull()
            ?: "Не удалось загрузить шаблон договора (${response.status.value})"
        error(message)
    }
}
