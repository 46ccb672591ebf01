// Stand-in for the Matrix homeserver's client-server API (see StubServer.kt): the endpoints the app's
// messenger calls, on the shared in-memory state.
package stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class MatrixRoutes(private val server: StubServer) {
    private val state get() = server.state
    private val client = "/_matrix/client/v3"
    private val mediaPath = "/_matrix/media/v3"

    fun register() = with(server) {
        route("POST", "$client/login") { call ->
            if (call.str("type") != "org.matrix.login.jwt") throw Failure(400, "Неизвестный тип входа", "M_UNKNOWN")
            val employee = synchronized(state.lock) { state.loginTokens.remove(call.str("token")) }
                ?: throw Failure(403, "Токен входа недействителен", "M_FORBIDDEN")
            val accessToken = state.newId("syt_")
            synchronized(state.lock) { state.accessTokens[accessToken] = employee }
            Reply.json(jsonOf("access_token" to accessToken, "device_id" to state.newId("D"), "user_id" to employee.userId))
        }
        route("GET", "$client/sync") { call -> Reply.json(sync(call)) }
        route("GET", "$client/joined_rooms") { call ->
            val me = call.me.userId
            Reply.json(jsonOf("joined_rooms" to synchronized(state.lock) { state.rooms.values.filter { me in it.members }.map { it.id } }))
        }
        route("GET", "$client/rooms/([^/]+)/joined_members") { call ->
            val room = memberRoom(call)
            Reply.json(jsonOf("joined" to synchronized(state.lock) {
                room.members.associateWith { jsonOf("display_name" to (state.byUser(it)?.fullName ?: it)) }
            }))
        }
        route("GET", "$client/rooms/([^/]+)/messages") { call -> Reply.json(messages(call)) }
        route("PUT", "$client/rooms/([^/]+)/send/([^/]+)/([^/]+)") { call ->
            val room = memberRoom(call)
            val eventId = once(call, call.groups[2]) { state.append(room, call.me.userId, call.groups[1], call.json).id }
            Reply.json(jsonOf("event_id" to eventId))
        }
        route("PUT", "$client/rooms/([^/]+)/redact/([^/]+)/([^/]+)") { call ->
            val room = memberRoom(call)
            val target = synchronized(state.lock) { room.events.firstOrNull { it.id == call.groups[1] } }
                ?: throw Failure(404, "Событие не найдено", "M_NOT_FOUND")
            // Here only the sender may redact; a real homeserver also lets members with a high
            // enough power level redact others' events.
            if (target.json.s("sender") != call.me.userId) throw Failure(403, "Чужое событие", "M_FORBIDDEN")
            val eventId = once(call, call.groups[2]) { state.append(room, call.me.userId, "m.room.redaction", call.json, redacts = target.id).id }
            Reply.json(jsonOf("event_id" to eventId))
        }
        route("POST", "$client/rooms/([^/]+)/receipt/([^/]+)/([^/]+)") { call ->
            state.receipt(memberRoom(call), call.me.userId, call.groups[2])
            Reply.json(JsonObject(emptyMap()))
        }
        route("POST", "$client/rooms/([^/]+)/read_markers") { call ->
            val eventId = call.str("m.read") ?: call.str("m.fully_read") ?: throw Failure(400, "Нет события", "M_BAD_JSON")
            state.receipt(memberRoom(call), call.me.userId, eventId)
            Reply.json(JsonObject(emptyMap()))
        }
        route("GET", "$client/profile/([^/]+)/avatar_url") { call ->
            val url = synchronized(state.lock) { state.avatars[call.groups[0]] } ?: throw Failure(404, "Аватар не задан", "M_NOT_FOUND")
            Reply.json(jsonOf("avatar_url" to url))
        }
        route("PUT", "$client/profile/([^/]+)/avatar_url") { call ->
            if (call.groups[0] != call.me.userId) throw Failure(403, "Чужой профиль", "M_FORBIDDEN")
            synchronized(state.lock) { state.avatars[call.me.userId] = call.str("avatar_url") ?: throw Failure(400, "Нет avatar_url", "M_BAD_JSON") }
            state.bump()
            Reply.json(JsonObject(emptyMap()))
        }
        route("POST", "$mediaPath/upload") { call ->
            call.me
            val uri = state.storeMedia(call.bytes, call.header("Content-Type") ?: "application/octet-stream", call.query["filename"] ?: "file")
            Reply.json(jsonOf("content_uri" to uri))
        }
        route("GET", "$mediaPath/download/([^/]+)/([^/]+)(?:/[^/]*)?") { call ->
            val media = media(call)
            Reply(200, media.bytes, media.contentType, mapOf("Content-Disposition" to "inline; filename=\"${media.fileName}\""))
        }
        route("GET", "$mediaPath/thumbnail/([^/]+)/([^/]+)") { call ->
            val media = media(call)
            val width = call.query["width"]?.toIntOrNull() ?: 320
            val height = call.query["height"]?.toIntOrNull() ?: 320
            // The method parameter is ignored and images are always scaled down to fit and sent as
            // JPEG; a real homeserver also offers cropping.
            Reply(200, thumbnail(media, width, height) ?: media.bytes, if (media.contentType.startsWith("image/")) "image/jpeg" else media.contentType)
        }
    }

    private fun memberRoom(call: Call): Room {
        val room = state.room(call.groups[0])
        if (call.me.userId !in synchronized(state.lock) { room.members }) throw Failure(403, "Вы не участник комнаты", "M_FORBIDDEN")
        return room
    }

    /** The same transaction id of the same user gives the same event. */
    private fun once(call: Call, txn: String, send: () -> String): String = synchronized(state.lock) {
        val key = call.me.userId + "/" + txn
        state.transactions[key] ?: send().also { state.transactions[key] = it }
    }

    private fun media(call: Call): Media {
        // Media from another server gives 404 here; a real homeserver fetches it from the origin
        // server.
        if (call.groups[0] != SERVER_NAME) throw Failure(404, "Чужой сервер", "M_NOT_FOUND")
        return synchronized(state.lock) { state.media[call.groups[1]] } ?: throw Failure(404, "Файл не найден", "M_NOT_FOUND")
    }

    private fun thumbnail(media: Media, width: Int, height: Int): ByteArray? {
        val image = runCatching { ImageIO.read(media.bytes.inputStream()) }.getOrNull() ?: return null
        val scale = minOf(1.0, width.toDouble() / image.width, height.toDouble() / image.height)
        val out = BufferedImage(maxOf(1, (image.width * scale).toInt()), maxOf(1, (image.height * scale).toInt()), BufferedImage.TYPE_INT_RGB)
        out.createGraphics().apply { drawImage(image, 0, 0, out.width, out.height, null); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(out, "jpg", it) }.toByteArray()
    }

    /** /messages, newest first from a "p<position>" token (events before it), dir=b. */
    private fun messages(call: Call): JsonObject {
        val room = memberRoom(call)
        // The dir parameter is ignored and history is always read backwards, unlike a real
        // homeserver, which can also page forwards.
        val before = call.query["from"]?.removePrefix("p")?.toLongOrNull() ?: Long.MAX_VALUE
        val limit = (call.query["limit"]?.toIntOrNull() ?: 10).coerceIn(1, 100)
        return synchronized(state.lock) {
            val older = room.events.filter { it.pos < before }
            val chunk = older.takeLast(limit).reversed()
            jsonOf(
                "chunk" to chunk.map { it.json },
                "start" to "p$before",
                "end" to if (older.size > limit) "p${chunk.last().pos}" else null,
            )
        }
    }

    /** /sync: the user's rooms with what came after since (all rooms, last 20 events each, without since). */
    private fun sync(call: Call): JsonObject {
        val me = call.me.userId
        val since = call.query["since"]?.toLongOrNull()
        if (since != null) state.awaitAfter(since, call.query["timeout"]?.toLongOrNull() ?: 0)
        return synchronized(state.lock) {
            val join = mutableMapOf<String, JsonObject>()
            val leave = mutableMapOf<String, JsonObject>()
            for (room in state.rooms.values) {
                val fresh = room.events.filter { since == null || it.pos > since }
                val left = me !in room.members
                if (left) {
                    if (since != null && fresh.any { it.json.sOrNull("state_key") == me }) leave[room.id] = JsonObject(emptyMap())
                    continue
                }
                val timeline = if (since == null) fresh.takeLast(20) else fresh
                val receipts = room.receipts.filter { since == null || it.value.third > since }
                if (timeline.isEmpty() && receipts.isEmpty()) continue
                join[room.id] = jsonOf(
                    "timeline" to jsonOf(
                        "events" to timeline.map { it.json },
                        "limited" to (timeline.size < fresh.size),
                        "prev_batch" to "p${timeline.firstOrNull()?.pos ?: (state.position() + 1)}",
                    ),
                    "ephemeral" to jsonOf("events" to if (receipts.isEmpty()) JsonArray(emptyList()) else listOf(jsonOf(
                        "type" to "m.receipt",
                        "content" to receipts.entries.groupBy { it.value.first }.mapValues { (_, readers) ->
                            jsonOf("m.read" to readers.associate { it.key to jsonOf("ts" to it.value.second) })
                        },
                    ))),
                )
            }
            jsonOf("next_batch" to state.position().toString(), "rooms" to jsonOf("join" to join, "leave" to leave))
        }
    }
}
