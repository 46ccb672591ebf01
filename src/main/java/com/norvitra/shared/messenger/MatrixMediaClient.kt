/*
 * Calls the homeserver's media and profile endpoints, sending the session's access token as a
 * bearer token. upload posts raw bytes and returns content_uri. setOwnAvatar uploads first, then
 * stores that URI as the user's avatar_url, and avatarUrl reads it back. bytes splits an mxc URI
 * into server and media id and downloads it. Each response passes through checkMatrix with its own
 * message before the body is read.
 */
package com.norvitra.shared.messenger

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The media repository and the avatar part of the profile API.
 */
class MatrixMediaClient(
    private val session: MatrixSession,
    private val client: HttpClient,
) {
    /**
     * Trailing slashes are trimmed, so every path joins with exactly one slash.
     */
    private val base = session.homeserverUrl.trimEnd('/')

    /**
     * Returns the mxc:// URI. Without allowInlineImage an image goes up as a plain file, so that
     * it is offered for download rather than shown.
     */
    suspend fun upload(bytes: ByteArray, fileName: String, mimeType: String, allowInlineImage: Boolean): String {
        // An image/png upload without allowInlineImage is sent as application/octet-stream.
        // Non-image types always keep their own type.
        val type = if (allowInlineImage || !mimeType.startsWith("image/")) mimeType else "application/octet-stream"
        val response = client.post("$base/_matrix/media/v3/upload") {
            bearerAuth(session.accessToken)
            parameter("filename", fileName)
            contentType(ContentType.parse(type))
            setBody(bytes)
        }
        checkMatrix(response, "Не удалось загрузить файл")
        // JsonObject is a Map, so getValue throws NoSuchElementException when content_uri is
        // absent.
        return response.body<JsonObject>().getValue("content_uri").jsonPrimitive.content
    }

    /**
     * Null when the user has no avatar.
     */
    suspend fun avatarUrl(userId: String): String? {
        val response = client.get("$base/_matrix/client/v3/profile/${userId.encodeURLPathPart()}/avatar_url") {
            bearerAuth(session.accessToken)
        }
        // A 404 means no avatar and is checked before checkMatrix, so it never goes down the error
        // path.
        if (response.status == HttpStatusCode.NotFound) return null
        checkMatrix(response, "Не удалось загрузить аватар")
        return response.body<JsonObject>()["avatar_url"]?.jsonPrimitive?.content
    }

    suspend fun setOwnAvatar(bytes: ByteArray, fileName: String, mimeType: String): String {
        // allowInlineImage is true so the avatar keeps its image MIME type.
        val uri = upload(bytes, fileName, mimeType, allowInlineImage = true)
        val response = client.put("$base/_matrix/client/v3/profile/${session.userId.encodeURLPathPart()}/avatar_url") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("avatar_url", uri) })
        }
        checkMatrix(response, "Не удалось сохранить аватар")
        return uri
    }

    suspend fun bytes(mxcUri: String): ByteArray {
        val (server, mediaId) = mxcUri.removePrefix("mxc://").split('/', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        val response = client.get("$base/_matrix/media/v3/download/${server.encodeURLPathPart()}/${mediaId.encodeURLPathPart()}") {
            bearerAuth(session.accessToken)
        }
        checkMatrix(response, "Не удалось скачать файл")
        return response.body()
    }
}
