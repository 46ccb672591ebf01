/*
 * Asks the repository to leave the preview's room. On success it calls onLeftGroup; on failure it
 * stores the error message and resets the leaving flag.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

suspend fun leaveEmployeeGroup(
    repository: EmployeeChatRepository,
    preview: EmployeeGroupRoomPreview,
    onLeftGroup: () -> Unit,
    error: MutableState<String>,
    leaving: MutableState<Boolean>
) {
    runCatching { repository.leaveGroup(preview.roomId) }
        .onSuccess { onLeftGroup() }
        .onFailure {
            error.value = it.message ?: "Не удалось выйти из комнаты"
            leaving.value = false
        }
}
