package com.norvitra.rmk.employee

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess

/**
 * Every request carries the session's bearer token, read at call time.
 */
class EmployeeChatRepository(
    private val client: HttpClient,
    private val session: EmployeeSession,
) {

    suspend fun dealDocumentFile(
        caseId: String,
        file: DealDocumentFile,
    ): GeneratedDocument {
        // IDs are path-encoded so a slash or question mark inside them stays within one path
        // segment.
        val response = client.get("https://rmk.crm.example/rooms/client-cases/${caseId.encodeURLPathPart()}/documents/files/${file.fileId.encodeURLPathPart()}") {
            bearerAuth(session.accessToken)
        }
        if (!response.status.isSuccess()) {
            // The error body may be missing or may not parse as the API error type, so a failure
            // there falls back to a generic message carrying the HTTP status code.
            val detail = runCatching { response.body<CommercialProposalApiError>().detail }.getOrNull()
            throw IllegalStateException(detail ?: "Не удалось получить файл сделки (${response.status.value})")
        }
        return GeneratedDocument(
            bytes = response.body(),
            fileName = file.fileName,
            contentType = file.contentType,
        )
    }

    suspend fun generatedContractDocument(
        caseId: String,
        document: GeneratedContractResponse,
        format: CommercialProposalDocumentFormat,
    ): GeneratedDocument {
        val response = client.get("https://rmk.crm.example/rooms/client-cases/${caseId.encodeURLPathPart()}/contracts/${document.documentId.encodeURLPathPart()}/file") {
            bearerAuth(session.accessToken)
            parameter("format", format.apiValue)
        }
        if (!response.status.isSuccess()) {
            val detail = runCatching { response.body<ContractApiError>().detail }.getOrNull()
            throw IllegalStateException(detail ?: "Не удалось получить файл договора (${response.status.value})")
        }
        // Any format other than Pdf takes the docx file name, while the content type always
        // follows the requested format.
        return GeneratedDocument(
            bytes = response.body(),
            fileName = if (format == CommercialProposalDocumentFormat.Pdf) document.pdfFileName else document.docxFileName,
            contentType = format.mimeType,
        )
    }

    suspend fun commercialProposalDocument(
        caseId: String,
        proposalId: String,
        format: CommercialProposalDocumentFormat,
    ): GeneratedDocument {
        val response = client.get("https://rmk.crm.example/rooms/client-cases/${caseId.encodeURLPathPart()}/commercial-proposals/${proposalId.encodeURLPathPart()}/file") {
            bearerAuth(session.accessToken)
            parameter("format", format.apiValue)
        }
        return commercialProposalDocument(response, format)
    }

}
