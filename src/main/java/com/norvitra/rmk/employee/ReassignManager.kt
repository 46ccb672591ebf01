/*
 * Assigns the chosen manager to the contractor through the repository, keyed by the contractor's
 * inn, then reports success via onReassigned or failure via the error and saving state holders.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

internal suspend fun reassignManager(
    repository: ContractorsRepository,
    contractor: CoordinatorAnalyticsContractor,
    option: ContractorManagerOption,
    onReassigned: (ContractorManagerOption) -> Unit,
    error: MutableState<String?>,
    isSaving: MutableState<Boolean>,
) {
    runCatching { repository.assignManager(contractor.inn, option) }
        .onSuccess {
            onReassigned(option)
        }
        .onFailure { throwable ->
            error.value = throwable.message ?: "Не удалось сменить менеджера"
            // Saving is switched off only on failure; a success leaves isSaving unchanged here.
            isSaving.value = false
        }
}
