package com.norvitra.rmk.employee

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess

data class EmployeeAttachment(
    val mxcUri: String,
    val mimetype: String,
    val size: Long,
    val filename: String,
)

class EmployeeChatRepository(
    private val session: EmployeeSession,
    private val client: HttpClient,
    private val connectionState: MatrixConnectionState,
    private val matrixSync: EmployeeMatrixSync,
) {
    suspend fun lookupLeadContractor(inn: String): CoordinatorLeadContractorLookup {
        // The INN is encoded as a single path segment, so a slash or space in it cannot change
        // which endpoint is called.
        val response = client.get("https://rmk.example/rooms/client-cases/leads/contractor-lookup/${inn.encodeURLPathPart()}") {
            bearerAuth(session.accessToken)
        }
        if (response.status.isSuccess()) return response.body<CoordinatorLeadContractorLookup>()
        // Prefer the server's error detail; fall back to a generic message with the status code
        val detail = runCatching { response.body<ClientCaseApiError>().detail }.getOrNull()
        // error() throws IllegalStateException, so callers get either a lookup or an exception,
        // never null. A blank server detail counts as missing.
        error(detail?.takeIf { it.isNotBlank() } ?: "Не удалось проверить ИНН (${response.status.value})")
    }

    suspend fun createDeal(caseId: String, name: String?): EmployeeClientCasePreview {
        val response = client.post("https://rmk.example/rooms/client-cases/${caseId.encodeURLPathPart()}/deal") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            // A name that is blank after trimming is sent as null rather than an empty string.
            setBody(ClientCaseDealCreateRequest(name = name?.trim()?.takeIf { it.isNotBlank() }))
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось создать сделку")
        val preview = response.body<EmployeeClientCasePreview>()
        // setOfNotNull skips a missing deal or room id and collapses the two ids into one entry
        // when they are equal.
        matrixSync.trackClientCaseRoomIds(
            setOfNotNull(preview.roomId, preview.deal?.employeeRoomId),
        )
        return preview
    }

    suspend fun updateDealStage(caseId: String, stageId: String): EmployeeClientCasePreview {
        val response = client.patch("https://rmk.example/rooms/client-cases/${caseId.encodeURLPathPart()}/deal/stage") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(ClientCaseDealStageUpdateRequest(stageId))
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось изменить этап сделки")
        return response.body<EmployeeClientCasePreview>()
    }
}
