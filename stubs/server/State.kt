// Stand-in state for the CRM and Matrix homeserver replacement (see StubServer.kt): employees,
// tokens, rooms with their events and receipts, media, all in memory.
package stubs

import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

const val SERVER_NAME = "stub.local"

class Employee(seed: JsonObject) {
    val accountId = seed.s("account_id")
    val email = seed.s("corporate_email")
    val password = seed.s("password")
    var fullName = seed.s("full_name")
    var phone = seed.s("phone")
    val roleKeys = seed.strings("roles")
    val permissions = seed.strings("permissions")
    val departmentId = seed.sOrNull("department_id")
    val managerCode = seed.sOrNull("manager_code")
    var nameConfirmed = true
    var phoneConfirmed = true
    val userId = "@$accountId:$SERVER_NAME"
}

class Event(val pos: Long, val json: JsonObject) {
    val id: String get() = json.s("event_id")
}

class Room(val id: String, val kind: String, var name: String, val creator: String, val members: MutableSet<String>) {
    var topic = ""
    var avatarUrl: String? = null
    val events = mutableListOf<Event>()
    /** userId to (eventId, ts, stream position). */
    val receipts = mutableMapOf<String, Triple<String, Long, Long>>()
}

class Media(val bytes: ByteArray, val contentType: String, val fileName: String)

class State(val seed: JsonObject, val server: StubServer) {
    @Volatile var closed = false
    val lock = Object()
    private var position = 0L
    val roleNames: Map<String, String> = seed["roles"]?.jsonObject.orEmpty().mapValues { it.value.jsonPrimitive.content }
    val departments = seed.list("departments")
    val employees = seed.list("employees").map(::Employee)
    val loginTokens = mutableMapOf<String, Employee>()
    val accessTokens = mutableMapOf<String, Employee>()
    val rooms = linkedMapOf<String, Room>()
    val media = mutableMapOf<String, Media>()
    val avatars = mutableMapOf<String, String>()
    val transactions = mutableMapOf<String, String>()
    var directoryRevision = 1L
    val spaceRoom: Room

    init {
        spaceRoom = createRoom("space", "Сотрудники", employees.first().userId, employees.map { it.userId })
    }

    fun employee(accountId: String) = employees.firstOrNull { it.accountId == accountId } ?: throw Failure(404, "Сотрудник не найден")
    fun byUser(userId: String) = employees.firstOrNull { it.userId == userId }
    fun room(id: String) = rooms[id] ?: throw Failure(404, "Комната не найдена", "M_NOT_FOUND")
    fun newId(prefix: String) = prefix + UUID.randomUUID().toString().replace("-", "").take(18)

    fun createRoom(kind: String, name: String, creator: String, members: List<String>): Room = synchronized(lock) {
        val room = Room(newId("!") + ":$SERVER_NAME", kind, name, creator, members.toMutableSet())
        rooms[room.id] = room
        append(room, creator, "m.room.create", jsonOf("type" to "ru.saydocrm.$kind", "creator" to creator), stateKey = "")
        append(room, creator, "m.room.name", jsonOf("name" to name), stateKey = "")
        members.forEach { append(room, it, "m.room.member", jsonOf("membership" to "join"), stateKey = it) }
        room
    }

    fun join(room: Room, userId: String) = synchronized(lock) {
        if (room.members.add(userId)) append(room, userId, "m.room.member", jsonOf("membership" to "join"), stateKey = userId)
    }

    fun leave(room: Room, userId: String) = synchronized(lock) {
        if (room.members.remove(userId)) append(room, userId, "m.room.member", jsonOf("membership" to "leave"), stateKey = userId)
    }

    /** Adds an event to a room's timeline and wakes the waiting /sync calls. */
    fun append(room: Room, sender: String, type: String, content: JsonObject, stateKey: String? = null, redacts: String? = null): Event = synchronized(lock) {
        position++
        val event = Event(position, jsonOf(
            "event_id" to "$" + newId("") + ":$SERVER_NAME",
            "room_id" to room.id,
            "type" to type,
            "sender" to sender,
            "origin_server_ts" to System.currentTimeMillis(),
            "content" to content,
            "state_key" to stateKey,
            "redacts" to redacts,
        ).let { e -> JsonObject(e.filterValues { it !is kotlinx.serialization.json.JsonNull }) })
        room.events += event
        lock.notifyAll()
        event
    }

    fun receipt(room: Room, userId: String, eventId: String) = synchronized(lock) {
        position++
        room.receipts[userId] = Triple(eventId, System.currentTimeMillis(), position)
        lock.notifyAll()
    }

    fun position(): Long = synchronized(lock) { position }

    fun bump() = synchronized(lock) {
        position++
        lock.notifyAll()
    }

    /** Waits until the stream passes [since] or the time runs out (bounded long-poll). */
    fun awaitAfter(since: Long, timeoutMs: Long) = synchronized(lock) {
        val deadline = System.currentTimeMillis() + timeoutMs.coerceIn(0, 30_000)
        while (position <= since && !closed) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) break
            lock.wait(left)
        }
    }

    fun storeMedia(bytes: ByteArray, contentType: String, fileName: String): String {
        val id = newId("m")
        synchronized(lock) { media[id] = Media(bytes, contentType, fileName) }
        return "mxc://$SERVER_NAME/$id"
    }
}
