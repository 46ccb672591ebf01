package com.norvitra.rmk.employee

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess

/**
 * session.accessToken is read on every request, not captured once.
 */
class EmployeeChatRepository(
    private val session: EmployeeSession,
    private val client: HttpClient,
    private val matrixSync: EmployeeMatrixSync,
) {
    suspend fun restoreClientCase(caseId: String): EmployeeClientCasePreview {
        // caseId is encoded as a single path segment, so a slash or space in it cannot change the
        // route.
        val response = client.patch("https://app.example/rooms/client-cases/${caseId.encodeURLPathPart()}/restore") {
            bearerAuth(session.accessToken)
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось восстановить")
        return response.body()
    }

    suspend fun createEmployeeLead(
        fullName: String,
        phone: String,
        contractorInn: String? = null,
        leadSource: String,
        equipmentRequest: String,
        clientType: String? = null,
        clientSource: String? = null,
        notes: String? = null,
    ): EmployeeClientCasePreview {
        val response = client.post("https://app.example/rooms/client-cases/leads") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            // fullName, contractorInn and notes are trimmed, and blank optional values become null
            // rather than empty strings. Phone, leadSource, equipmentRequest, clientType and
            // clientSource are sent exactly as passed.
            setBody(
                CoordinatorLeadCreateRequest(
                    fullName = fullName.trim(),
                    phone = phone,
                    contractorInn = contractorInn?.trim()?.ifBlank { null },
                    leadSource = leadSource,
                    equipmentRequest = equipmentRequest,
                    clientType = clientType,
                    clientSource = clientSource,
                    notes = notes?.trim()?.ifBlank { null },
                ),
            )
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось создать лид")
        // The room is tracked only after the body decodes. A decoding failure leaves the new
        // lead's room untracked.
        return response.body<EmployeeClientCasePreview>().also {
            // Start tracking the new lead's room in the Matrix sync.
            matrixSync.trackClientCaseRoomIds(setOf(it.roomId))
        }
    }

}
