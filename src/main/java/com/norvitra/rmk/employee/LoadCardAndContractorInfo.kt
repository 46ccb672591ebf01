/*
 * Loads a case's deal card and contractor info concurrently and writes the results into Compose
 * states. Both requests start before either is awaited, so they overlap. The card is applied
 * first, then the contractor info, whose Result is returned to the caller.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

import com.norvitra.rmk.employee.deals.data.CaseContractorInfoResponse
import com.norvitra.rmk.employee.deals.model.EmployeeDealCard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadCardAndContractorInfo(
    repository: EmployeeChatRepository,
    caseId: String,
    connectedCard: MutableState<EmployeeDealCard?>,
    initialInn: MutableState<String?>,
    innCheckedInn: MutableState<String?>,
    error: MutableState<String?>,
    contractorInfo: MutableState<CaseContractorInfoResponse?>,
): Result<CaseContractorInfoResponse> {
    // runCatching turns a thrown error into a failed Result, so await returns it instead of
    // throwing.
    val cardDeferred = async { runCatching { repository.loadDealCard(caseId) } }
    val infoDeferred = async { runCatching { repository.loadContractorInfo(caseId) } }
    val cardResult = cardDeferred.await()
    cardResult.onSuccess { card ->
        connectedCard.value = card
        // initialInn is filled only once, so a reload that brings a different INN keeps the first
        // one seen.
        if (initialInn.value == null) {
            initialInn.value = card.contractorInn
            // A blank INN is stored as initial but not marked as already checked.
            if (card.contractorInn.isNotBlank()) {
                innCheckedInn.value = card.contractorInn
            }
        }
    }.onFailure { error.value = it.message ?: "Не удалось загрузить карточку сделки" }
    val infoResult = infoDeferred.await()
    infoResult.onSuccess { contractorInfo.value = it }
    // A card failure reaches the caller only through error; the returned Result reflects
    // contractor info alone.
    return infoResult
}
