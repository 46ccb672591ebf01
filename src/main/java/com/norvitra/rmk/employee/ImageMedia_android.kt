/*
 * Prepares picked images for Matrix messaging on Android. Each function converts a PickedImage to
 * MatrixImageInput and passes it to one shared processor, one function for avatars and one for
 * chat images.
 */
package com.norvitra.rmk.employee

import com.norvitra.shared.messenger.AndroidMatrixImageProcessor
import com.norvitra.shared.messenger.PreparedMatrixChatImage
import com.norvitra.shared.messenger.ProcessedMatrixImage

/**
 * Created once when the file loads and shared by both functions below.
 */
private val matrixImageProcessor = AndroidMatrixImageProcessor()

suspend fun prepareAvatarImage(image: PickedImage): ProcessedMatrixImage {
    return matrixImageProcessor.prepareAvatar(image.toMatrixImageInput())
}

suspend fun prepareChatImage(image: PickedImage): PreparedMatrixChatImage {
    return matrixImageProcessor.prepareChat(image.toMatrixImageInput())
}
