/*
 * Turns a picked image into a pending chat attachment, tracking progress and errors in Compose
 * state.
 */
package com.norvitra.rmk.employee

import com.norvitra.shared.messenger.PreparedMatrixChatImage

private suspend fun prepareAttachmentImage(
    imagePreparing: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    image: PickedImage,
    pendingImage: androidx.compose.runtime.MutableState<PreparedMatrixChatImage?>,
    pendingImageCaption: androidx.compose.runtime.MutableState<String>,
) {
    imagePreparing.value = true
    // Clears any earlier error so a stale message is not shown during preparation.
    error.value = null
    runCatching {
        prepareChatImage(image)
    }.onSuccess { preparedImage ->
        pendingImage.value = preparedImage
        // A newly prepared image starts with an empty caption.
        pendingImageCaption.value = ""
    }.onFailure {
        error.value = it.message ?: "Не удалось обработать изображение"
    }
    // runCatching absorbs the failure, so the flag is cleared after both outcomes.
    imagePreparing.value = false
}
