package com.norvitra.rmk.employee

import com.norvitra.rmk.employee.deals.data.CaseContractorAssignmentResponse
import com.norvitra.rmk.employee.deals.data.CaseContractorInfo
import com.norvitra.rmk.employee.deals.data.CaseContractorInfoResponse
import com.norvitra.rmk.employee.deals.data.DealCardRepository
import com.norvitra.rmk.employee.deals.data.DealContractParty
import com.norvitra.rmk.employee.deals.data.DealCurrencyRates
import com.norvitra.rmk.employee.deals.model.EmployeeDealCard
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
 * Deal operations for client cases. Only the create and rename calls go to the server here; the
 * rest pass straight to dealCards.
 */
class EmployeeChatRepository(
    private val session: EmployeeSession,
    private val client: HttpClient,
    private val dealCards: DealCardRepository,
    private val matrixSync: EmployeeMatrixSync
) {
    suspend fun createSupplementalDeal(
        caseId: String,
        equipmentNames: List<String>
    ): SupplementalDealCreateResponse {
        // The case id is path-encoded, so a slash or space in it stays inside one segment and
        // cannot change the route.
        val response = client.post("https://crm-host.example/rooms/client-cases/${caseId.encodeURLPathPart()}/deal/supplement") {
            // The token is read on every call rather than kept in the repository.
            bearerAuth(session.getAccessToken())
            contentType(ContentType.Application.Json)
            setBody(SupplementalDealCreateRequest(equipmentNames))
        }
        // The status is checked before decoding, so an error body is never parsed as the response
        // type.
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось создать отдельную сделку")
        // setOfNotNull below drops null room ids and merges a room shared by both cases into one
        // entry.
        val created = response.body<SupplementalDealCreateResponse>()
        // Keep the Matrix sync following the rooms of both the source and the new case.
        matrixSync.trackClientCaseRoomIds(
            setOfNotNull(
                created.sourceCase.roomId,
                created.sourceCase.deal?.employeeRoomId,
                created.supplementalCase.roomId,
                created.supplementalCase.deal?.employeeRoomId
            )
        )
        return created
    }

    suspend fun updateDealName(caseId: String, name: String): EmployeeClientCasePreview {
        val response = client.patch("https://crm-host.example/rooms/client-cases/${caseId.encodeURLPathPart()}/deal/name") {
            bearerAuth(session.getAccessToken())
            contentType(ContentType.Application.Json)
            // Surrounding whitespace is trimmed. A name that is blank after trimming is still
            // sent.
            setBody(ClientCaseDealNameUpdateRequest(name.trim()))
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось изменить название сделки")
        return response.body<EmployeeClientCasePreview>()
    }

    suspend fun loadDealCard(caseId: String): EmployeeDealCard =
        dealCards.load(caseId)

    suspend fun updateDealCard(caseId: String, card: EmployeeDealCard): EmployeeDealCard =
        dealCards.save(caseId, card)

    suspend fun lookupDealContractParty(caseId: String, inn: String): DealContractParty =
        dealCards.lookupContractParty(caseId, inn)

    suspend fun loadContractorInfo(caseId: String): CaseContractorInfoResponse =
        dealCards.contractorInfo(caseId)

    suspend fun updateCaseLeadMarketing(caseId: String, clientType: String, clientSource: String, notes: String) =
        dealCards.updateLeadMarketing(caseId, clientType, clientSource, notes)

    suspend fun assignCaseContractor(caseId: String, contractorInn: String): CaseContractorAssignmentResponse =
        dealCards.assignContractor(caseId, contractorInn)

    /**
     * Only phone, client type and notes come from the caller. The legal fields are sent back
     * exactly as they are on the given contractor.
     */
    suspend fun updateContractorMarketing(contractor: CaseContractorInfo, phone: String, clientType: String, notes: String) =
        dealCards.updateContractor(
            inn = contractor.inn,
            legalName = contractor.legalName,
            kpp = contractor.kpp,
            ogrn = contractor.ogrn,
            legalAddress = contractor.legalAddress,
            phone = phone,
            clientType = clientType,
            notes = notes
        )

    suspend fun loadCurrencyRates(): DealCurrencyRates =
        dealCards.currencyRates()

}
