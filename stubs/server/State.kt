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

/** A client case: a request, or a deal with its employees' room; raw fields as in the seed. */
class ClientCase(var data: JsonObject, val clientUserId: String, val roomId: String, var employeeRoomId: String?) {
    val id: String get() = data.s("case_id")
    val managerId: String? get() = data.sOrNull("assigned_manager_id")
    val deal: JsonObject? get() = data["deal"] as? JsonObject
    val archived: Boolean get() = data.sOrNull("archive_kind") != null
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
    /** Per case, its stored documents (commercial proposals, contracts), each with its versions. */
    val documents = mutableMapOf<String, MutableList<JsonObject>>()
    val documentFiles = mutableMapOf<String, Media>()
    /** Per case, its contract draft as `{draft, items, payments}`. */
    val contractDrafts = mutableMapOf<String, JsonObject>()
    /** Per case, its commercial proposals as made, oldest first. */
    val proposals = mutableMapOf<String, MutableList<JsonObject>>()
    val avatars = mutableMapOf<String, String>()
    val transactions = mutableMapOf<String, String>()
    var directoryRevision = 1L
    val spaceRoom: Room
    val pipeline = seed.list("pipeline")
    val contractors = seed.list("contractors").toMutableList()
    val cases = mutableListOf<ClientCase>()
    val catalog = Catalog(seed.getValue("catalog").jsonObject)
    /** Test switch: the next call of a path fails with this status and detail. */
    val failures = mutableMapOf<String, Pair<Int, String>>()

    init {
        spaceRoom = createRoom("space", "Сотрудники", employees.first().userId, employees.map { it.userId })
        seed.list("client_cases").forEach(::addCase)
    }

    /** The employees who see and handle every case: those who may assign managers. */
    fun caseStaff(case: ClientCase): List<String> =
        (employees.filter { "client_cases.assign_manager" in it.permissions } + listOfNotNull(case.managerId?.let(::employee))).map { it.userId }.distinct()

    fun addCase(data: JsonObject): ClientCase = synchronized(lock) {
        val client = "@client-${data.s("case_id")}:$SERVER_NAME"
        val staff = (employees.filter { "client_cases.assign_manager" in it.permissions }.map { it.userId } +
            listOfNotNull(data.sOrNull("assigned_manager_id")?.let { employee(it).userId })).distinct()
        val room = createRoom("client_case", data.s("client_name"), staff.first(), staff + client)
        val case = ClientCase(data, client, room.id, null)
        if (case.deal != null) case.employeeRoomId = createRoom("client_case", case.deal!!.s("name"), staff.first(), staff).id
        cases += case
        case
    }

    fun case(id: String) = cases.firstOrNull { it.id == id } ?: throw Failure(404, "Заявка не найдена")

    fun employee(accountId: String) = employees.firstOrNull { it.accountId == accountId } ?: throw Failure(404, "Сотрудник не найден")
    fun byUser(userId: String) = employees.firstOrNull { it.userId == userId }
    fun room(id: String) = rooms[id] ?: throw Failure(404, "Комната не найдена", "M_NOT_FOUND")
    fun newId(prefix: String) = prefix + UUID.randomUUID().toString().replace("-", "").take(18)

    /**
     * Rooms here get only a create event, a name event and a join for every listed member, with no
     * power-levels, join-rules or invite events, so each member is joined at once; a Matrix
     * homeserver's room creation also writes power levels and preset state, and has others invited
     * rather than joined.
     */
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

    private var lastTimestamp = 0L

    /** Adds an event to a room's timeline and wakes the waiting /sync calls. */
    fun append(room: Room, sender: String, type: String, content: JsonObject, stateKey: String? = null, redacts: String? = null): Event = synchronized(lock) {
        position++
        val event = Event(position, jsonOf(
            "event_id" to "$" + newId("") + ":$SERVER_NAME",
            "room_id" to room.id,
            "type" to type,
            "sender" to sender,
            // Strictly increasing, so events sent within one millisecond keep their order.
            "origin_server_ts" to maxOf(System.currentTimeMillis(), lastTimestamp + 1).also { lastTimestamp = it },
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
