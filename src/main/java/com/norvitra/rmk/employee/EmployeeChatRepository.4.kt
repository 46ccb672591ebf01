package com.norvitra.rmk.employee

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess

class EmployeeChatRepository(
    private val session: EmployeeSession,
    private val client: HttpClient,
) {
    suspend fun createCommercialProposal(
        caseId: String,
        payload: CommercialProposalCreateRequest,
        format: CommercialProposalDocumentFormat,
    ): GeneratedDocument {
        // The case id is path-encoded so a slash or space in it cannot change the route.
        val response = client.post("https://portal.example/rooms/client-cases/${caseId.encodeURLPathPart()}/commercial-proposals") {
            // The access token is read from the session on each call.
            bearerAuth(session.accessToken)
            parameter("format", format.apiValue)
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
        return commercialProposalDocument(response, format)
    }

    suspend fun latestCommercialProposal(caseId: String): CommercialProposalLatestResponse? {
        val response = client.get("https://portal.example/rooms/client-cases/${caseId.encodeURLPathPart()}/commercial-proposals/latest") {
            bearerAuth(session.accessToken)
        }
        // No proposal exists yet for this case
        if (response.status.value == 404) return null
        if (response.status.isSuccess()) return response.body()
        // The error body is parsed inside runCatching so a body that is not JSON or has another
        // shape falls through to the generic message with the status code instead of throwing a
        // parse error.
        runCatching { response.body<CommercialProposalApiError>().detail }.getOrNull()
            ?.let { detail ->
                throw IllegalStateException(detail)
            }
        throw IllegalStateException("Не удалось загрузить последнее коммерческое предложение (${response.status.value})")
    }

    suspend fun loadContractOptions(): ContractOptionsResponse {
        val response = client.get("https://portal.example/contracts/options") {
            bearerAuth(session.accessToken)
        }
        if (response.status.isSuccess()) return response.body()
        // Same fallback: the server's detail text becomes the exception message when it can be
        // read.
        runCatching { response.body<ContractApiError>().detail }.getOrNull()
            ?.let { detail ->
                throw IllegalStateException(detail)
            }
        throw IllegalStateException("Не удалось загрузить настройки договора (${response.status.value})")
    }

}
