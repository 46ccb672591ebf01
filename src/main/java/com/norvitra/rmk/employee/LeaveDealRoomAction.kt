/*
 * Asks the repository to leave the deal room for the preview's case. On success it only calls
 * onLeftDeal. On failure it sets the shared error text and clears the busy account id.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class LeaveDealRoomAction(
    private val repository: EmployeeChatRepository,
    private val preview: EmployeeDealRoomPreview,
    private val onLeftDeal: () -> Unit,
    private val errorState: MutableState<String>,
    private val busyAccountIdState: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { repository.leaveDealRoom(preview.caseId) }
            .onSuccess { onLeftDeal() }
            .onFailure {
                // A fixed fallback text is used when the exception carries no message.
                errorState.value = it.message ?: "Не удалось выйти из чата сделки"
                busyAccountIdState.value = null
            }
    }
}
