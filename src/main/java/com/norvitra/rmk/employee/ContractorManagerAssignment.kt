/*
 * Asks the repository to assign a manager to a company. On success it passes the updated company
 * and the chosen manager to onManagerUpdated; on failure it writes the error message into
 * managerError.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

internal suspend fun assignContractorManager(
    repository: ContractorsRepository,
    company: ContractorCompany,
    manager: ContractorManagerOption,
    onManagerUpdated: (ContractorCompany, ContractorManagerOption) -> Unit,
    managerError: MutableState<String>,
    managerSaving: MutableState<Boolean>
) {
    val result = runCatching { repository.assignManager(company, manager) }
    result.onSuccess { updated -> onManagerUpdated(updated, manager) }
    result.onFailure { error -> managerError.value = error.message ?: "Не удалось сменить менеджера" }
    // This runs after either outcome, so the caller's saving flag never stays set.
    managerSaving.value = false
}
