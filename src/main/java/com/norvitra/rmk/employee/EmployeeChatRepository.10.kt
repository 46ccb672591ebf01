package com.norvitra.rmk.employee

import com.norvitra.shared.messenger.MatrixRoomClient
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess

class EmployeeChatRepository(
    private val session: EmployeeSession,
    private val client: HttpClient,
    internal val media: MatrixMediaApi,
    private val matrixRooms: MatrixRoomClient,
    private val matrixSync: EmployeeMatrixSync,
) {

    /**
     * Returns the updated case preview on a 2xx status; otherwise throws IllegalStateException
     * carrying the server detail or the fallback text.
     */
    suspend fun submitCommercialProposal(
        caseId: String,
        proposalId: String,
        format: CommercialProposalDocumentFormat,
    ): EmployeeClientCasePreview {
        // Both ids are path-encoded so a slash or space inside an id cannot change which route is
        // hit.
        val response = client.post("https://backend.example/rooms/client-cases/${caseId.encodeURLPathPart()}/commercial-proposals/${proposalId.encodeURLPathPart()}/submit") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(CommercialProposalSubmitRequest(format = format.apiValue))
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Prefer the server's error detail; fall back to a generic message with the status code.
        val detail = runCatching {
            response.body<CommercialProposalApiError>().detail
        }.getOrNull() ?: "Не удалось направить КП на согласование (${response.status.value})"
        error(detail)
    }

    private suspend fun commercialProposalDocument(
        response: HttpResponse,
        format: CommercialProposalDocumentFormat,
    ): GeneratedDocument {
        if (response.status.isSuccess()) {
            // The file name comes from the number header, so a number of 12 with extension pdf
            // gives "12.pdf".
            val number = commercialProposalNumberFromHeader(response.headers["X-Commercial-Proposal-Number"])
            return GeneratedDocument(
                bytes = response.body<ByteArray>(),
                fileName = "$number.${format.extension}",
                mimeType = format.mimeType,
                proposalDraftId = response.headers["X-Commercial-Proposal-Id"],
                proposalNumber = number,
            )
        }
        // The error body may not parse, or may lack detail; either way the status-code fallback is
        // used.
        val detail = runCatching {
            response.body<CommercialProposalApiError>().detail
        }.getOrNull() ?: "Не удалось получить коммерческое предложение (${response.status.value})"
        error(detail)
    }

    suspend fun sendDocument(
        roomId: String,
        document: GeneratedDocument,
        transactionId: String,
    ): String {
        val contentUri = media.upload(document)
        val eventId = matrixRooms.sendFile(
            roomId = roomId,
            fileName = document.fileName,
            contentUri = contentUri,
            mimeType = document.mimeType,
            size = document.bytes.size.toLong(),
            transactionId = transactionId,
        )
        // This is reached only after both upload and send succeed, since either one throwing skips
        // it.
        matrixSync.recordLocalActivity(roomId, currentEpochMilliseconds())
        return eventId
    }
}
