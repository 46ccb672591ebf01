package com.norvitra.rmk.employee

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess

private val ChatBaseUrl = "https://api.crm-service.example"

@Suppress("TooManyFunctions")
class EmployeeChatRepository(
    private val session: EmployeeSession,
    private val client: HttpClient,
) {

    suspend fun uploadLeasingContract(caseId: String, file: PickedContractFile): LeasingContractUploadResponse {
        // Encoding caseId keeps a slash in it from changing the path.
        val response = client.post("$ChatBaseUrl/rooms/client-cases/${caseId.encodeURLPathPart()}/contracts/leasing") {
            bearerAuth(session.accessToken)
            // Header values must be ASCII, so non-ASCII file names such as Cyrillic ones are sent
            // percent-encoded as UTF-8.
            header("X-File-Name", file.fileName.encodeURLPathPart())
            // ContentType.parse throws on a malformed mimeType before any request is sent.
            contentType(ContentType.parse(file.mimeType))
            setBody(file.bytes)
        }
        return when {
            response.status.isSuccess() -> response.body<LeasingContractUploadResponse>()
            else -> {
                // If the error body is not a ContractApiError, the message falls back to the
                // status code; error() then throws IllegalStateException.
                val message = runCatching { response.body<ContractApiError>().detail }.getOrNull()
                    ?: "Не удалось загрузить договор лизинга (${response.status.value})"
                error(message)
            }
        }
    }

    suspend fun suggestContractDeliveryAddresses(query: String): List<ContractAddressSuggestion> {
        val response = client.get("$ChatBaseUrl/contracts/address-suggestions") {
            bearerAuth(session.accessToken)
            parameter("query", query)
            // Asks the server for at most eight suggestions.
            parameter("count", 8)
        }
        return when {
            response.status.isSuccess() -> response.body<List<ContractAddressSuggestion>>()
            else -> {
                val message = runCatching { response.body<ContractApiError>().detail }.getOrNull()
                    ?: "Не удалось получить адреса DaData (${response.status.value})"
                error(message)
            }
        }
    }

}
