package com.norvitra.rmk.employee

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess

// Suspending HTTP loaders that fetch a client case's latest generated contract and its deal documents.
class EmployeeChatRepository(
    private val session: EmployeeSession,
    private val client: HttpClient
) {
    // Returns null when the case has no generated contract yet (HTTP 404).
    suspend fun loadLatestGeneratedContract(caseId: String): GeneratedContractResponse? {
        val response = client.get("https://backend.example/rooms/client-cases/${caseId.encodeURLPathPart()}/contracts/latest") {
            bearerAuth(session.accessToken)
        }
        // The 404 check runs before the success check, so a case with no contract yet returns null
        // instead of throwing.
        if (response.status.value == 404) return null
        if (!response.status.isSuccess()) {
            // If the error body does not parse, the fallback message with the status code is
            // thrown as IllegalStateException.
            val error = runCatching { response.body<ContractApiError>().detail }.getOrNull()
            error(error ?: "Не удалось загрузить последний договор (${response.status.value})")
        }
        return response.body()
    }

    /**
     * A 404 is not treated specially here, so any non-2xx status throws.
     */
    suspend fun loadDealDocuments(caseId: String): List<DealDocumentEntry> {
        val response = client.get("https://backend.example/rooms/client-cases/${caseId.encodeURLPathPart()}/documents") {
            bearerAuth(session.accessToken)
        }
        if (!response.status.isSuccess()) {
            val error = runCatching { response.body<CommercialProposalApiError>().detail }.getOrNull()
            error(error ?: "Не удалось загрузить документы сделки (${response.status.value})")
        }
        return response.body()
    }
}
