/*
 * Wraps the room endpoints of the Matrix client-server API over a Ktor HttpClient, and every
 * request carries the session's access token as a bearer token. Each call builds its URL through
 * roomUrl and passes its response through checkMatrix before the body is read, so a non-2xx status
 * becomes an IllegalStateException rather than a decoding error. Sends and redactions are PUTs
 * keyed by a caller-supplied transaction id, which the Matrix API uses to recognise a repeated
 * request instead of creating a second event. The three message senders and sendReaction share one
 * private send path, which returns the new event's id.
 */
package com.norvitra.shared.messenger

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The room part of the Matrix client-server API: history, messages, reactions and redactions.
 */
class MatrixRoomClient(
    private val session: MatrixSession,
    private val httpClient: HttpClient,
) {
    private fun roomUrl(roomId: String, suffix: String) =
        "${session.homeserverUrl.trimEnd('/')}/_matrix/client/v3/rooms/${roomId.encodeURLPathPart()}/$suffix"

    /**
     * Asks for one page of history going backwards (dir=b). A null from starts at the room's
     * latest events; otherwise it continues from an earlier page's token, which
     * advanceMatrixBackPagination supplies.
     */
    suspend fun messages(roomId: String, from: String?, limit: Int): MatrixMessagesPage {
        val response = httpClient.get(roomUrl(roomId, "messages")) {
            bearerAuth(session.accessToken)
            parameter("dir", "b")
            parameter("limit", limit)
            if (from != null) parameter("from", from)
        }
        checkMatrix(response, "Не удалось загрузить сообщения")
        return response.body()
    }

    /**
     * Without a reply the content holds only msgtype and body. A reply adds
     * m.relates_to.m.in_reply_to naming the quoted event, which materializeMatrixMessages later
     * resolves into MatrixMessageReply.
     */
    suspend fun sendText(roomId: String, body: String, transactionId: String, replyToEventId: String?): String =
        send(roomId, "m.room.message", transactionId, buildJsonObject {
            put("msgtype", "m.text")
            put("body", body)
            if (replyToEventId != null) putJsonObject("m.relates_to") {
                putJsonObject("m.in_reply_to") { put("event_id", replyToEventId) }
            }
        })

    /**
     * Builds an m.annotation relation carrying the target event and the key.
     * mergeMatrixReactionEvents reads back exactly these fields, and it drops the reaction once a
     * redaction names this reaction's own event id.
     */
    suspend fun sendReaction(roomId: String, targetEventId: String, key: String, transactionId: String): String =
        send(roomId, "m.reaction", transactionId, buildJsonObject {
            putJsonObject("m.relates_to") {
                put("rel_type", "m.annotation")
                put("event_id", targetEventId)
                put("key", key)
            }
        })

    /**
     * The event id and the transaction id are each encoded as their own path segment. The body is
     * an empty JSON object, and the response body is not read, so the redaction's own event id is
     * not returned.
     */
    suspend fun redact(roomId: String, eventId: String, transactionId: String) {
        val response = httpClient.put(roomUrl(roomId, "redact/${eventId.encodeURLPathPart()}/${transactionId.encodeURLPathPart()}")) {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(JsonObject(emptyMap()))
        }
        checkMatrix(response, "Не удалось отменить")
    }

    /**
     * The URI is placed into the content as given, and nothing here uploads the file. The file
     * name goes into both body and filename.
     */
    suspend fun sendFile(roomId: String, fileName: String, contentUri: String, mimeType: String, size: Long, transactionId: String): String =
        send(roomId, "m.room.message", transactionId, buildJsonObject {
            put("msgtype", "m.file")
            put("body", fileName)
            put("filename", fileName)
            put("url", contentUri)
            putJsonObject("info") {
                put("mimetype", mimeType)
                put("size", size)
            }
        })

    /**
     * A null transaction id gets a new one.
     */
    suspend fun sendImage(roomId: String, body: String, fileName: String, url: String, info: MatrixMediaInfo, transactionId: String?, replyToEventId: String?): String =
        send(roomId, "m.room.message", transactionId ?: "img-${UUID.randomUUID()}", buildJsonObject {
            put("msgtype", "m.image")
            // A body other than the file name is the image's caption.
            put("body", body)
            put("filename", fileName)
            put("url", url)
            // Width, height, mime type and size are always written. The thumbnail URL, the
            // thumbnail's info and the blur hash are each written only when info carries them.
            putJsonObject("info") {
                put("w", info.width)
                put("h", info.height)
                put("mimetype", info.mimeType)
                put("size", info.size)
                info.thumbnailUrl?.let { put("thumbnail_url", it) }
                info.thumbnailInfo?.let { thumbnail ->
                    putJsonObject("thumbnail_info") {
                        put("w", thumbnail.width)
                        put("h", thumbnail.height)
                        put("mimetype", thumbnail.mimeType)
                        put("size", thumbnail.size)
                    }
                }
                info.blurHash?.let { put("xyz.amorgan.blurhash", it) }
            }
            // The reply relation has the same shape as in sendText, so the image can be a reply
            // and can be resolved the same way.
            if (replyToEventId != null) putJsonObject("m.relates_to") {
                putJsonObject("m.in_reply_to") { put("event_id", replyToEventId) }
            }
        })

    /**
     * The event type and the encoded transaction id form the path. The event id is read from the
     * response JSON, and getValue throws NoSuchElementException if a successful response has no
     * event_id.
     */
    private suspend fun send(roomId: String, type: String, transactionId: String, content: JsonObject): String {
        val response = httpClient.put(roomUrl(roomId, "send/$type/${transactionId.encodeURLPathPart()}")) {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(content)
        }
        checkMatrix(response, "Не удалось отправить")
        return response.body<JsonObject>().getValue("event_id").jsonPrimitive.content
    }
}

/**
 * A failed call throws with the homeserver's error text, or the fallback, and the status.
 */
internal suspend fun checkMatrix(response: HttpResponse, fallback: String) {
    if (response.status.isSuccess()) return
    // Any failure is caught and yields null, and the fallback text is used instead: a body that is
    // not JSON, a body that is not an object, or a missing or non-primitive "error" field.
    // Example: a 403 with {"error":"Forbidden"} throws "Forbidden (403)", while an HTML error page
    // with 502 throws the fallback followed by " (502)".
    val error = runCatching {
        kotlinx.serialization.json.Json.parseToJsonElement(response.bodyAsText()).jsonObject["error"]?.jsonPrimitive?.content
    }.getOrNull()
    throw IllegalStateException("${error ?: fallback} (${response.status.value})")
}
