/*
 * Saves a draft snapshot and then uploads the picked leasing contract file. It reports the saved
 * draft, the uploaded file name or an error message through Compose state holders.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun saveDraftAndUploadLeasingContract(
    saveMutex: Mutex,
    repository: EmployeeChatRepository,
    caseId: String,
    file: PickedContractFile,
    snapshot: ContractDraftEnvelope,
    formState: MutableState<ContractDraftEnvelope>,
    uploadedNameState: MutableState<String?>,
    errorState: MutableState<String?>,
    workingState: MutableState<Boolean>
) {
    runCatching {
        // Only the save holds saveMutex. The upload runs after the lock is released, so it does
        // not block other saves.
        val patch = saveMutex.withLock {
            repository.saveContractDraft(caseId, snapshot.request())
        }
        // formState is set before the upload starts, so the form keeps the saved draft even if the
        // upload fails.
        formState.value = patch
        repository.uploadLeasingContract(caseId, file)
    }.onSuccess { uploaded ->
        uploadedNameState.value = uploaded.fileName
    }.onFailure { throwable ->
        errorState.value = throwable.message ?: "Не удалось загрузить договор лизинга"
    }

    // workingState is cleared whether the steps succeeded or failed.
    workingState.value = false
}
