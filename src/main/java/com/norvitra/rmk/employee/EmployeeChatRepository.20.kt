package com.norvitra.rmk.employee

import com.norvitra.shared.messenger.MatrixMediaInfo
import com.norvitra.shared.messenger.MatrixRoomClient
import com.norvitra.shared.messenger.MatrixThumbnailInfo
import com.norvitra.shared.messenger.PreparedMatrixChatImage
import com.norvitra.shared.messenger.ProcessedMatrixImage
import io.ktor.client.HttpClient
import io.ktor.http.encodeURLPathPart

class EmployeeChatRepository(
    private val session: EmployeeSession,
    private val client: HttpClient,
    private val media: MatrixMediaApi,
    private val matrixRooms: MatrixRoomClient,
    private val matrixSync: EmployeeMatrixSync,
) {
    suspend fun sendImage(
        roomId: String,
        image: PreparedMatrixChatImage,
        caption: String?,
        transactionId: String?,
        replyToEventId: String?,
    ): String {
        // The thumbnail is uploaded before the original, so a failed thumbnail upload stops the
        // send before the original is uploaded.
        val thumbnailUrl = image.thumbnail?.let { thumbnail -> media.upload(thumbnail) }
        val url = media.upload(image.original)
        // A null, empty or whitespace-only caption falls back to the original's file name, so the
        // event body is never blank; a real caption is sent trimmed.
        val body = caption?.trim()?.takeIf(String::isNotBlank) ?: image.original.fileName
        val info = MatrixMediaInfo(
            width = image.original.width,
            height = image.original.height,
            mimeType = image.original.mimeType,
            size = image.original.bytes.size.toLong(),
            thumbnailUrl = thumbnailUrl,
            thumbnailInfo = image.thumbnail?.let { thumbnail ->
                MatrixThumbnailInfo(
                    width = thumbnail.width,
                    height = thumbnail.height,
                    mimeType = thumbnail.mimeType,
                    size = thumbnail.bytes.size,
                )
            },
            blurHash = image.blurHash,
        )
        // Local activity is recorded only after the send returns; if it throws, nothing is
        // recorded.
        return matrixRooms.sendImage(roomId, body, url, info, transactionId, replyToEventId).also {
            matrixSync.recordLocalActivity(roomId, currentEpochMilliseconds())
        }
    }

    suspend fun ownAvatarUrl(): String? = media.avatarUrl(session.userId)

    suspend fun employeeAvatarUrl(userId: String): String? = media.avatarUrl(userId)

    suspend fun setOwnAvatar(image: ProcessedMatrixImage): String =
        media.setOwnAvatar(image)

    suspend fun uploadRoomAvatar(image: ProcessedMatrixImage): String =
        media.upload(image)

    suspend fun mediaBytes(mxcUri: String): ByteArray =
        media.bytes(mxcUri)

    suspend fun markRead(roomId: String, eventId: String) {
        matrixSync.markRead(roomId, eventId)
    }

    fun markReadInBackground(roomId: String, eventId: String) {
        matrixSync.markReadInBackground(roomId, eventId)
    }

    fun close() {
        matrixSync.close()
        client.close()
    }

    /**
     * A trailing slash on the homeserver URL is dropped to avoid "//"; the room ID is
     * path-encoded, but the suffix is inserted as given.
     */
    private fun matrixRoomUrl(
        roomId: String,
        suffix: String,
    ): String = "${session.homeserverUrl.trimEnd('/')}/_matrix/client/v3/rooms/${roomId.encodeURLPathPart()}/$suffix"

    /**
     * Throws IllegalStateException like "message (403)" when success is false.
     */
    private fun checkResponse(
        success: Boolean,
        status: Int,
        message: String,
    ) {
        if (!success) {
            error("$message ($status)")
        }
    }

}
