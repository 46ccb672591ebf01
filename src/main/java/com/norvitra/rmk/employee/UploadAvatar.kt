package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

private suspend fun uploadAvatar(
    onAvatarChanged: (String) -> Unit,
    activeRepository: EmployeeChatRepository,
    picked: PickedImage,
    avatarError: MutableState<String>,
    avatarUploading: MutableState<Boolean>,
) {
    // Both preparing and uploading run inside runCatching, so a failure in either shows
    // avatarError; uploading clears afterwards.
    runCatching {
        val image = prepareAvatarImage(picked)
        activeRepository.setOwnAvatar(image)
    }
        .onSuccess { url -> onAvatarChanged(url) }
        .onFailure { avatarError.value = it.message ?: "Не удалось сохранить аватар" }
    avatarUploading.value = false
}
