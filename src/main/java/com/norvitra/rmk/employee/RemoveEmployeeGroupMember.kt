/*
 * Removes one member from the preview's room. On success it increments reloadKey by one; on
 * failure it stores the exception message, or a fallback text when the message is null.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun removeEmployeeGroupMember(
    repository: EmployeeChatRepository,
    preview: EmployeeGroupRoomPreview,
    member: EmployeeGroupMember,
    reloadKey: MutableIntState,
    error: MutableState<String>
) {
    runCatching { repository.removeGroupMember(preview.roomId, member.accountId) }
        .onSuccess { reloadKey.intValue = reloadKey.intValue + 1 }
        .onFailure { error.value = it.message ?: "Не удалось исключить сотрудника" }
}
