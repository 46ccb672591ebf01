/*
 * Archives a client case through the repository and writes the outcome into the caller's Compose
 * state. Success clears the busy flag, closes the confirmation and runs the callback, while
 * failure records an error and clears only the busy flag.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

internal class ArchiveCaseAction(
    private val repository: EmployeeChatRepository,
    private val archiveCaseId: String,
    private val outcomeKind: String,
    private val reason: String,
    private val returnAt: String,
    private val onClientCaseArchived: () -> Unit,
    private val archivingCase: MutableState<Boolean>,
    private val showArchiveConfirm: MutableState<Boolean>,
    private val archiveError: MutableState<String?>,
) {
    suspend operator fun invoke() {
        runCatching {
            repository.archiveClientCase(archiveCaseId, outcomeKind, reason, returnAt)
        }.onSuccess {
            archivingCase.value = false
            showArchiveConfirm.value = false
            onClientCaseArchived()
        }.onFailure {
            // Failure leaves showArchiveConfirm as it was, and a null exception message falls back
            // to the fixed text.
            archiveError.value = it.message ?: "Не удалось изменить статус сделки"
            archivingCase.value = false
        }
    }
}
