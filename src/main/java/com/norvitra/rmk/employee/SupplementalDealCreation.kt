/*
 * Creates a separate supplemental deal for the given equipment names from the active case and
 * reports the outcome through shared dialog state.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

internal class SupplementalDealCreation(
    private val repository: EmployeeChatRepository,
    private val equipmentNames: List<String>,
    private val activeDeal: MutableState<EmployeeDealRoomPreview>,
    private val onUpdated: (EmployeeClientCasePreview) -> Unit,
    private val createdSupplementNumber: MutableState<Long?>,
    private val showSupplementEditor: MutableState<Boolean>,
    private val supplementError: MutableState<String?>,
    private val creatingSupplement: MutableState<Boolean>,
) {
    /**
     * The case id is read from the active deal when run is called, not when this object is built.
     * On success it refreshes the deal, stores the new lead number and closes the editor; on
     * failure it stores the error message or a fixed fallback text.
     */
    suspend fun run() {
        runCatching {
            repository.createSupplementalDeal(
                caseId = readActiveDeal(activeDeal).caseId,
                equipmentNames = equipmentNames,
            )
        }.onSuccess { response ->
            response.sourceCase.toDealPreview()?.let { setActiveDeal(activeDeal, it) }
            // onUpdated runs even when toDealPreview gives null and the active deal is left as it
            // was.
            onUpdated(response.sourceCase)
            setCreatedSupplementNumber(createdSupplementNumber, response.supplementalCase.leadNumber)
            setShowSupplementEditor(showSupplementEditor, false)
        }.onFailure { error ->
            setSupplementError(supplementError, error.message ?: "Не удалось создать отдельную сделку")
        }
        // Reached once either branch finishes normally, so the creating flag is cleared after both
        // success and failure.
        setCreatingSupplement(creatingSupplement, false)
    }
}
