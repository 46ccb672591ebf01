package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState
import com.norvitra.shared.messenger.ProcessedMatrixImage

private suspend fun saveGroupProfile(repository: EmployeeChatRepository, group: EmployeeGroupRoomPreview, avatar: MutableState<ProcessedMatrixImage?>, avatarRemoved: MutableState<Boolean>, name: MutableState<String>, topic: MutableState<String>, onDismiss: () -> Unit, error: MutableState<String>, saving: MutableState<Boolean>) {
    val result = runCatching {
        // New avatar wins over removal; removal sends null; otherwise the existing avatar is kept.
        val mainAvatarMxc = if (avatar.value != null) repository.uploadRoomAvatar(avatar.value!!) else if (avatarRemoved.value) null else group.avatarMxc
        repository.updateGroup(group.roomId, name.value, topic.value, mainAvatarMxc)
    }
    if (result.isSuccess) onDismiss()
    // Failures from upload or update end up here and re-enable saving.
    result.exceptionOrNull()?.let {
        error.value = it.message ?: "Не удалось сохранить комнату"
        saving.value = false
    }
}
