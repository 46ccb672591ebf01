/*
 * Bundles runInnCheck with its scope, repository and six Compose states into a no-argument
 * function object, so a UI event can start the INN check without passing any arguments itself.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

import com.norvitra.rmk.employee.deals.model.EmployeeDealCard

import kotlinx.coroutines.CoroutineScope

/** Run INN check */
internal class RunInnCheckAction(
    private val scope: CoroutineScope,
    private val connectedCard: MutableState<EmployeeDealCard?>,
    private val innLookupLoading: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val innLookupResult: MutableState<CoordinatorLeadContractorLookup?>,
    private val innCheckedInn: MutableState<String?>,
    private val innLookupError: MutableState<String?>,
    private val repository: EmployeeChatRepository,
) : () -> Unit {
    /**
     * The captured states are shared with the caller, so whatever runInnCheck writes to them
     * becomes visible there.
     */
    override fun invoke() = runInnCheck(scope, connectedCard, innLookupLoading, saving, innLookupResult, innCheckedInn, innLookupError, repository)
}
