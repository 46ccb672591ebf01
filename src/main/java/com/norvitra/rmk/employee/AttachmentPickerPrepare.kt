/*
 * Turns one picked image into a processed image and appends its original to the shared list,
 * reporting any failure message through the error state.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState
import com.norvitra.shared.messenger.ProcessedMatrixImage

internal suspend fun prepareAttachment(
    preparingImage: MutableState<Boolean>,
    error: MutableState<String?>,
    picked: PickedImage,
    images: MutableState<List<ProcessedMatrixImage>>
) {
    preparingImage.value = true
    error.value = null
    runCatching {
        prepareChatImage(picked).original
    }.onSuccess { prepared ->
        images.value = images.value + prepared
    }.onFailure { e ->
        error.value = e.message ?: "Не удалось обработать фотографию"
    }
    // runCatching absorbs the failure, so the busy flag is cleared on both outcomes.
    preparingImage.value = false
}
