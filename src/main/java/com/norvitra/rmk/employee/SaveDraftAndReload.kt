/*
 * Saves the selected draft into the current envelope for the case, then reloads the editor context
 * and publishes both into Compose state. A failure in either call is caught in one place and shown
 * as an error message. The working flag is cleared afterward, whether the calls succeeded or
 * failed.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class SaveDraftAndReload(
    private val saveMutex: Mutex,
    private val repository: EmployeeChatRepository,
    private val caseId: String,
    private val current: ContractDraftEnvelope,
    private val selectedDraft: ContractDraft,
    private val formState: MutableState<ContractDraftEnvelope>,
    private val editorState: MutableState<ContractEditorContext?>,
    private val errorState: MutableState<String?>,
    private val transitionWorkingState: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        runCatching {
            // Only the save is guarded by the mutex; the editor is reloaded after it is released.
            val saved = saveMutex.withLock {
                repository.saveContractDraft(
                    caseId,
                    current.copy(draft = selectedDraft).request()
                )
            }
            // Pairing the saved envelope with the reloaded context means the form and editor are
            // updated only when both calls succeed.
            saved to repository.loadContractEditor(caseId)
        }.onSuccess { (saved, context) ->
            formState.value = saved
            editorState.value = context
        }.onFailure { error ->
            errorState.value = error.message ?: "Не удалось открыть шаблон"
        }
        transitionWorkingState.value = false
    }
}
