/*
 * Adapts an employee session to the shared Matrix media client. The homeserver URL, access token
 * and user ID go into a MatrixSession, and every method forwards to that one delegate over the
 * given HTTP client.
 */
package com.norvitra.rmk.employee

import com.norvitra.shared.messenger.MatrixMediaClient
import com.norvitra.shared.messenger.MatrixSession
import com.norvitra.shared.messenger.ProcessedMatrixImage
import io.ktor.client.HttpClient

class MatrixMediaApi(
    session: EmployeeSession,
    client: HttpClient
) {
    /**
     * The session's values are read once, when this instance is built.
     */
    private val delegate = com.norvitra.shared.messenger.MatrixMediaClient(
        session = MatrixSession(
            homeserverUrl = session.homeserverUrl,
            accessToken = session.accessToken,
            userId = session.userId,
        ),
        client = client,
    )

    suspend fun upload(image: ProcessedMatrixImage): String =
        delegate.upload(image.bytes, image.fileName, image.mimeType, allowInlineImage = true)

    /**
     * Documents pass allowInlineImage = false, while the image upload above passes true.
     */
    suspend fun upload(document: GeneratedDocument): String =
        delegate.upload(document.bytes, document.fileName, document.mimeType, allowInlineImage = false)

    suspend fun avatarUrl(userId: String): String? =
        delegate.avatarUrl(userId)

    suspend fun setOwnAvatar(image: ProcessedMatrixImage): String =
        delegate.setOwnAvatar(image.bytes, image.fileName, image.mimeType)

    suspend fun bytes(mxcUri: String): ByteArray =
        delegate.bytes(mxcUri)
}
