/*
 * Wraps a call to loadCard, together with its scope, repository, case id and six Compose states,
 * in a no-argument function object that a UI callback can store and call.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

import com.norvitra.rmk.employee.deals.data.CaseContractorInfoResponse
import com.norvitra.rmk.employee.deals.model.EmployeeDealCard

import kotlinx.coroutines.CoroutineScope

/** Load card action */
internal class LoadCardAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val repository: EmployeeChatRepository,
    private val caseId: String,
    private val connectedCard: MutableState<EmployeeDealCard?>,
    private val initialInn: MutableState<String?>,
    private val innCheckedInn: MutableState<String?>,
    private val contractorInfo: MutableState<CaseContractorInfoResponse?>,
) : () -> Unit {
    /**
     * Each call passes the same captured state objects, so anything loadCard writes lands in
     * states the caller already holds.
     */
    override fun invoke() = loadCard(scope, loading, error, repository, caseId, connectedCard, initialInn, innCheckedInn, contractorInfo)
}
