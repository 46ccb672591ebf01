/*
 * Turns a manager pick on one contractor card into a background assignment, handed to the card as
 * its (ContractorManagerOption) -> Unit callback. assignmentSavingInn is one busy slot shared by
 * every card, so only one assignment starts at a time.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AssignManagerAction(
    private val company: ContractorCompany,
    private val scope: CoroutineScope,
    private val assignmentSavingInn: MutableState<String?>,
    private val repository: ContractorsRepository,
    private val companies: MutableState<List<ContractorCompany>>,
    private val notice: MutableState<ContractorNotice?>,
) : (ContractorManagerOption) -> Unit {
    override fun invoke(
        manager: ContractorManagerOption,
    ) {
        // Any non-null saving INN, from this or another company, drops the click. This method sets
        // the slot but never clears it.
        if (getAssignmentSaving(assignmentSavingInn) != null) return
        setAssignmentSaving(assignmentSavingInn, company.inn)
        scope.launch {
            assignContractorManager(
                repository = repository,
                company = company,
                option = manager,
                companies = companies,
                notice = notice,
                assignmentSavingInn = assignmentSavingInn,
            )
        }
    }
}
