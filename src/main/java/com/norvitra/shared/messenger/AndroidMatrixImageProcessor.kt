/*
 * Decodes the picked image bytes into a Bitmap, scales the bitmap to fit a maximum side and
 * re-encodes it as JPEG at quality 88. prepareAvatar produces one image. prepareChat encodes the
 * full image and, from the same decoded bitmap, a thumbnail when the source is larger than the
 * thumbnail side. Both run on Dispatchers.Default and throw IllegalArgumentException for bytes
 * BitmapFactory cannot decode.
 */
package com.norvitra.shared.messenger

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Scales picked images down and re-encodes them as JPEG with android.graphics: avatars to a
 * square-ish 512 px at most, chat images to 2048 px with a 320 px thumbnail when they are larger.
 */
class AndroidMatrixImageProcessor {
    suspend fun prepareAvatar(input: MatrixImageInput): ProcessedMatrixImage = withContext(Dispatchers.Default) {
        encode(decode(input), AVATAR_SIDE, input.fileName)
    }

    suspend fun prepareChat(input: MatrixImageInput): PreparedMatrixChatImage = withContext(Dispatchers.Default) {
        val bitmap = decode(input)
        val original = encode(bitmap, CHAT_SIDE, input.fileName)
        // The thumbnail test uses the decoded source size, not the size of the scaled original.
        val thumbnail = if (maxOf(bitmap.width, bitmap.height) > THUMBNAIL_SIDE) {
            encode(bitmap, THUMBNAIL_SIDE, "thumbnail-" + original.fileName)
        } else {
            null
        }
        PreparedMatrixChatImage(original, thumbnail, blurHash = null)
    }

    private fun decode(input: MatrixImageInput): Bitmap =
        BitmapFactory.decodeByteArray(input.bytes, 0, input.bytes.size)
            ?: throw IllegalArgumentException("Не удалось прочитать изображение")

    private fun encode(bitmap: Bitmap, maxSide: Int, fileName: String): ProcessedMatrixImage {
        // Aspect ratio is kept. A 4000×3000 image at 2048 gives a scale of 0.512 and 2048×1536.
        // Smaller images keep scale 1 and are only re-encoded.
        val scale = minOf(1f, maxSide.toFloat() / maxOf(bitmap.width, bitmap.height))
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
        } else {
            bitmap
        }
        val bytes = ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }.toByteArray()
        // The last extension is replaced, so "photo.png" becomes "photo.jpg", and a name without a
        // dot just gains ".jpg".
        return ProcessedMatrixImage(bytes, fileName.substringBeforeLast('.') + ".jpg", "image/jpeg", scaled.width, scaled.height)
    }

    private companion object {
        const val AVATAR_SIDE = 512
        const val CHAT_SIDE = 2048
        const val THUMBNAIL_SIDE = 320
        const val JPEG_QUALITY = 88
    }
}
