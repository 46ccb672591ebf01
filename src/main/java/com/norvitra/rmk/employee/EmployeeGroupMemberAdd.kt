/*
 * Adds one directory employee to a group room as a click handler. It marks that employee's
 * accountId as in progress, clears any earlier error, then calls the repository in a coroutine on
 * the given scope.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EmployeeGroupMemberAdd(
    private val employee: EmployeeDirectoryEntry,
    private val scope: CoroutineScope,
    private val addingId: MutableState<String?>,
    private val error: MutableState<String?>,
    private val repository: EmployeeChatRepository,
    private val group: EmployeeGroupRoomPreview,
    private val onAdded: () -> Unit
) : () -> Unit {
    override fun invoke() {
        addingId.value = employee.accountId
        error.value = null
        scope.launch {
            runCatching { repository.addGroupMember(group.roomId, employee.accountId) }
                .onSuccess {
                    onAdded()
                }
                .onFailure { throwable ->
                    error.value = throwable.message ?: "Не удалось добавить сотрудника"
                    // Only failure clears addingId here; on success it stays set and onAdded runs.
                    addingId.value = null
                }
        }
    }
}
