package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

private suspend fun verifyLeadContractor(
    repository: EmployeeChatRepository,
    contractorInn: MutableState<String>,
    verifiedContractor: MutableState<CoordinatorLeadContractorLookup?>,
    existingContractorNotice: MutableState<CoordinatorLeadContractorLookup?>,
    error: MutableState<String>,
    lookupLoading: MutableState<Boolean>
) {
    runCatching {
        repository.lookupLeadContractor(contractorInn.value)
    }
        .onSuccess { lookup ->
            verifiedContractor.value = lookup
            // Set only for existing contractors; never cleared here.
            if (lookup.exists) existingContractorNotice.value = lookup
        }
        .onFailure { failure ->
            verifiedContractor.value = null
            error.value = failure.message ?: "Не удалось проверить ИНН"
        }
    // Runs after both outcomes, so the loading flag is cleared whether the lookup succeeded or
    // failed.
    lookupLoading.value = false
}
