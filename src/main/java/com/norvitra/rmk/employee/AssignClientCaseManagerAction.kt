/*
 * Assigns a manager account to a client case through the repository, then resets the Compose state
 * the caller passed in. Both outcomes clear the busy flag and the pending manager. Only success
 * runs the callback, and only failure writes an error.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

internal class AssignClientCaseManagerAction(
    private val repository: EmployeeChatRepository,
    private val request: EmployeeClientCasePreview,
    private val manager: ContractorManagerOption,
    private val onClientCaseAssigned: () -> Unit,
    private val assigningManager: MutableState<Boolean>,
    private val managerPendingConfirmation: MutableState<ContractorManagerOption?>,
    private val managerError: MutableState<String?>,
) {
    suspend operator fun invoke() {
        runCatching {
            // The case id comes from request and the account id from manager. An exception thrown
            // here is caught by runCatching and routed to onFailure.
            repository.assignClientCaseManager(request.caseId, manager.accountId)
        }.onSuccess {
            assigningManager.value = false
            managerPendingConfirmation.value = null
            onClientCaseAssigned()
        }.onFailure {
            assigningManager.value = false
            managerPendingConfirmation.value = null
            managerError.value = it.message ?: "Не удалось назначить менеджера"
        }
    }
}
