/*
 * Saves a draft snapshot and then generates the contract from it. It reports the saved draft, the
 * generated response or an error message through Compose state holders.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun saveDraftAndGenerateContract(
    saveMutex: Mutex,
    repository: EmployeeChatRepository,
    caseId: String,
    snapshot: ContractDraftEnvelope,
    formState: MutableState<ContractDraftEnvelope>,
    generatedState: MutableState<GeneratedContractResponse?>,
    errorState: MutableState<String?>,
    workingState: MutableState<Boolean>
) {
    runCatching {
        // Saving and generating happen in one hold of the lock, so no other holder of saveMutex
        // can save between the two steps.
        saveMutex.withLock {
            val request = snapshot.request()
            val patch = repository.saveContractDraft(caseId, request)
            // formState is set before generation starts, so the form keeps the saved draft even if
            // generation then fails.
            formState.value = patch
            repository.generateContract(caseId)
        }
    }.onSuccess { generated ->
        generatedState.value = generated
    }.onFailure { throwable ->
        errorState.value = throwable.message ?: "Не удалось сформировать договор"
    }

    // workingState is cleared whether the steps succeeded or failed.
    workingState.value = false
}
