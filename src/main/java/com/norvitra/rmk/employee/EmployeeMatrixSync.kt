/*
 * Runs one long-polling Matrix /sync loop for the signed-in employee. It turns each response into
 * state flows (direct rooms, groups, case activity, read receipts, directory) and event flows
 * (timeline batches, directory and case changes, session expiry). start seeds the lists and
 * launches the loop, and the public update and ensure methods change those seeds while it runs.
 * Per-room unread counts, last message and timestamps live in the activity map under its own lock,
 * and withActivity lays them over each preview before publishing. Read receipts stay persisted as
 * pending until the server accepts them and are retried after every successful sync; close cancels
 * everything for good.
 */
package com.norvitra.rmk.employee

import com.norvitra.shared.messenger.MatrixEvent
import com.norvitra.shared.messenger.MatrixReadReceiptPosition
import com.norvitra.shared.messenger.MatrixTimelineUpdate
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The /sync loop of the signed-in employee: new events of every joined room, read receipts, unread
 * counts and last activity of direct, group and client-case rooms, changes of the employee
 * directory (announced in its space room) and of the cases, and the end of the session (an unknown
 * token).
 */
class EmployeeMatrixSync(
    private val session: EmployeeSession,
    private val client: HttpClient,
    platformStore: KeyValueStore?,
) {
    /**
     * SupervisorJob lets one failing child end without cancelling the sync loop. close cancels the
     * whole scope, and anything launched afterwards never runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Pending receipts are stored per user; loading them here restores those an earlier run left
     * unsent.
     */
    private val readMarkerStore = EmployeeReadMarkerStore(platformStore, session.userId)
    /**
     * Maps a room id to the latest event id still to acknowledge, one per room, so a newer
     * markRead replaces an older one. Guarded by synchronizing on the map itself.
     */
    private val pendingReadMarkers = readMarkerStore.load().toMutableMap()
    /**
     * Written from the sync thread and from callers, so every access synchronizes on this map.
     */
    private val activity = mutableMapOf<String, RoomActivity>()
    private var syncJob: Job? = null
    /**
     * Room whose timeline announces directory changes; its events never count as chat activity.
     */
    private var spaceRoomId: String? = null
    /**
     * Highest directory revision seen; only a larger one is reported again.
     */
    private var directoryRevision = 0L
    private var clientCaseRoomIds = emptySet<String>()

    private val _rooms = MutableStateFlow<List<EmployeeRoomPreview>>(emptyList())
    val rooms: StateFlow<List<EmployeeRoomPreview>> = _rooms.asStateFlow()
    private val _groupRooms = MutableStateFlow<List<EmployeeGroupRoomPreview>>(emptyList())
    val groupRooms: StateFlow<List<EmployeeGroupRoomPreview>> = _groupRooms.asStateFlow()
    private val _clientCaseActivities = MutableStateFlow<Map<String, EmployeeCaseRoomActivity>>(emptyMap())
    val clientCaseActivities: StateFlow<Map<String, EmployeeCaseRoomActivity>> = _clientCaseActivities.asStateFlow()
    /**
     * The 64-slot buffer lets the loop emit without waiting for slow collectors until it fills;
     * with no collectors, batches are dropped.
     */
    private val _timelineUpdates = MutableSharedFlow<MatrixTimelineUpdate>(extraBufferCapacity = 64)
    val timelineUpdates: SharedFlow<MatrixTimelineUpdate> = _timelineUpdates.asSharedFlow()
    private val _readReceipts = MutableStateFlow<Map<String, Map<String, MatrixReadReceiptPosition>>>(emptyMap())
    val readReceipts: StateFlow<Map<String, Map<String, MatrixReadReceiptPosition>>> = _readReceipts.asStateFlow()
    /**
     * Emitted with tryEmit, so when the 8 buffer slots are full a change is dropped rather than
     * blocking the loop.
     */
    private val _directoryChanges = MutableSharedFlow<EmployeeDirectoryChange>(extraBufferCapacity = 8)
    val directoryChanges: SharedFlow<EmployeeDirectoryChange> = _directoryChanges.asSharedFlow()
    private val _clientCaseChanges = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val clientCaseChanges: SharedFlow<Unit> = _clientCaseChanges.asSharedFlow()
    /**
     * replay = 1, so a collector that subscribes after the 401 still learns the session ended.
     */
    private val _sessionExpired = MutableSharedFlow<Unit>(replay = 1)
    val sessionExpired: SharedFlow<Unit> = _sessionExpired.asSharedFlow()
    private val _employeeDirectory = MutableStateFlow<List<EmployeeDirectoryEntry>>(emptyList())
    val employeeDirectory: StateFlow<List<EmployeeDirectoryEntry>> = _employeeDirectory.asStateFlow()

    /** What the loop knows of one room: messages of others after my last read, the latest message. */
    private class RoomActivity(var timestamp: Long = 0L, var lastMessage: String = "", var unread: Long = 0L)

    /**
     * Seeds every list before the loop runs, then cancels any previous loop so only one polls. The
     * new loop starts with an initial sync, because its since token is local. Activity gathered
     * earlier is kept.
     */
    fun start(
        employees: List<EmployeeDirectoryEntry>,
        rooms: List<EmployeeRoomPreview>,
        groups: List<EmployeeGroupRoomPreview>,
        clientCaseRoomIds: Set<String>,
        employeeDirectorySpaceRoomId: String?,
        employeeDirectoryRevision: Long,
    ) {
        _employeeDirectory.value = employees
        spaceRoomId = employeeDirectorySpaceRoomId
        directoryRevision = employeeDirectoryRevision
        this.clientCaseRoomIds = clientCaseRoomIds
        _rooms.value = sortEmployeeRoomPreviews(rooms)
        _groupRooms.value = groups
        syncJob?.cancel()
        syncJob = scope.launch { syncLoop() }
    }

    /**
     * The revision never goes backwards: passing 3 after 5 keeps 5. Each direct room whose peer's
     * accountId is in the new list gets the fresh entry; the others keep their old one.
     */
    fun updateDirectory(employees: List<EmployeeDirectoryEntry>, spaceRoomId: String?, revision: Long) {
        _employeeDirectory.value = employees
        this.spaceRoomId = spaceRoomId
        directoryRevision = maxOf(directoryRevision, revision)
        val byAccount = employees.associateBy { it.accountId }
        _rooms.update { rooms -> rooms.map { room -> byAccount[room.employee.accountId]?.let { room.copy(employee = it) } ?: room } }
    }

    fun directorySpaceRoomId(): String? = spaceRoomId

    /**
     * Adds to the tracked set, whereas updateClientCaseRoomIds replaces it. Both republish, so the
     * case-activity map matches the new set.
     */
    fun trackClientCaseRoomIds(roomIds: Set<String>) {
        clientCaseRoomIds = clientCaseRoomIds + roomIds
        publishCaseActivities()
    }

    fun updateClientCaseRoomIds(roomIds: Set<String>) {
        clientCaseRoomIds = roomIds
        publishCaseActivities()
    }

    /**
     * Replaces any entry with the same room id, so calling it twice leaves one group, carrying the
     * activity already counted for it.
     */
    fun ensureGroup(group: EmployeeGroupRoomPreview) {
        _groupRooms.update { groups -> groups.filterNot { it.roomId == group.roomId } + withActivity(group) }
    }

    /**
     * Seeds from a reload take on the unread counts and timestamps the loop has gathered, so a
     * refresh does not zero them.
     */
    fun refreshGroupSeeds(groups: List<EmployeeGroupRoomPreview>) {
        _groupRooms.value = groups.map(::withActivity)
    }

    fun refreshRoomSeeds(rooms: List<EmployeeRoomPreview>) {
        _rooms.value = sortEmployeeRoomPreviews(rooms.map(::withActivity))
    }

    /**
     * Makes a direct room with a colleague known at once, before the sync brings its events.
     */
    suspend fun ensureRoom(roomId: String) {
        // Nothing to do for a room already listed.
        if (_rooms.value.any { it.roomId == roomId }) return
        val response = client.get("${session.homeserverUrl.trimEnd('/')}/_matrix/client/v3/rooms/${roomId.encodeURLPathPart()}/joined_members") {
            bearerAuth(session.accessToken)
        }
        // A failed member lookup is ignored; the room can still arrive later through adopt.
        if (!response.status.isSuccess()) return
        val members = response.body<MatrixJoinedMembersResponse>().joined.keys
        // The peer is the first directory entry that is not me and is joined; a room with no known
        // colleague is not added.
        val peer = _employeeDirectory.value.firstOrNull { it.matrixUserId != session.userId && it.matrixUserId in members } ?: return
        // Checked again inside update, because the sync loop may have added the room during the
        // request and it would otherwise be listed twice.
        _rooms.update { rooms -> if (rooms.any { it.roomId == roomId }) rooms else sortEmployeeRoomPreviews(rooms + withActivity(EmployeeRoomPreview(roomId, peer, 0L, 0L))) }
    }

    /**
     * Only the timestamp moves, so a message just sent re-sorts the room at once without touching
     * its unread count.
     */
    fun recordLocalActivity(roomId: String, activityAt: Long) {
        synchronized(activity) { activity.getOrPut(roomId, ::RoomActivity).timestamp = activityAt }
        publish(roomId)
    }

    /**
     * Sends the read receipt; when that fails it is kept (also across restarts) and sent again
     * after the next successful sync.
     */
    suspend fun markRead(roomId: String, eventId: String) {
        // The badge is cleared and published before any network call. The receipt is then stored
        // as pending before sending, so a failed or interrupted send is retried later.
        synchronized(activity) { activity.getOrPut(roomId, ::RoomActivity).unread = 0 }
        publish(roomId)
        savePending { it[roomId] = eventId }
        sendReceipt(roomId, eventId)
    }

    fun markReadInBackground(roomId: String, eventId: String) {
        // Failures are swallowed here; the pending entry already saved keeps the receipt for the
        // retry after the next successful sync.
        scope.launch { runCatching { markRead(roomId, eventId) } }
    }

    fun close() {
        scope.cancel()
    }

    private suspend fun sendReceipt(roomId: String, eventId: String) {
        // Room and event ids are URL-encoded as path parts. A non-success status leaves the
        // pending entry in place, while a network error propagates to the caller.
        val response = client.post("${session.homeserverUrl.trimEnd('/')}/_matrix/client/v3/rooms/${roomId.encodeURLPathPart()}/receipt/m.read/${eventId.encodeURLPathPart()}") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(EmptyBody())
        }
        // Removed only if the stored id is still this one, because a markRead for a newer event
        // that arrived during the request must stay pending.
        if (response.status.isSuccess()) savePending { if (it[roomId] == eventId) it.remove(roomId) }
    }

    /**
     * The change and the snapshot happen under the lock; the store is then written from the
     * snapshot outside it.
     */
    private fun savePending(change: (MutableMap<String, String>) -> Unit) {
        val snapshot = synchronized(pendingReadMarkers) {
            change(pendingReadMarkers)
            pendingReadMarkers.toMap()
        }
        readMarkerStore.save(snapshot)
    }

    private suspend fun syncLoop() {
        // Local, so every start begins with a fresh initial sync.
        var since: String? = null
        var pause = 1_000L
        while (true) {
            try {
                val response = client.get("${session.homeserverUrl.trimEnd('/')}/_matrix/client/v3/sync") {
                    bearerAuth(session.accessToken)
                    // The first request uses timeout 0 and returns at once; later ones long-poll
                    // for SYNC_TIMEOUT_MS.
                    parameter("timeout", if (since == null) 0 else SYNC_TIMEOUT_MS)
                    if (since != null) parameter("since", since)
                }
                // A 401 means the token is no longer accepted, so the loop signals sessionExpired
                // and ends instead of retrying.
                if (response.status == HttpStatusCode.Unauthorized) {
                    _sessionExpired.emit(Unit)
                    return
                }
                // Any other non-success status throws into the backoff below, just like a network
                // error.
                check(response.status.isSuccess()) { "sync (${response.status.value})" }
                val body = response.body<JsonObject>()
                apply(body)
                // If next_batch is missing, since becomes null and the next request is an initial
                // sync again.
                since = body["next_batch"]?.jsonPrimitive?.content
                pause = 1_000L
                // Pending receipts are resent after each successful sync, from a copy because
                // sendReceipt edits the map. A throwing send falls into the backoff, but this
                // batch is already applied.
                synchronized(pendingReadMarkers) { pendingReadMarkers.toMap() }.forEach { (room, event) -> sendReceipt(room, event) }
            } catch (e: CancellationException) {
                // Rethrown so that close or a new start stops the loop instead of retrying.
                throw e
            } catch (e: Exception) {
                delay(pause)
                // The backoff doubles up to 30 s: 1, 2, 4, 8 and 16 s, then 30 s because 32 s is
                // capped. A success resets it to 1 s.
                pause = (pause * 2).coerceAtMost(30_000L)
            }
        }
    }

    private suspend fun apply(body: JsonObject) {
        val rooms = body["rooms"]?.jsonObject
        // Left rooms are dropped from both lists before any joined room is processed.
        rooms?.get("leave")?.jsonObject?.keys?.forEach { roomId ->
            _rooms.update { list -> list.filterNot { it.roomId == roomId } }
            _groupRooms.update { list -> list.filterNot { it.roomId == roomId } }
        }
        // Without joined rooms nothing else is read and no case change is emitted.
        val joined = rooms?.get("join")?.jsonObject ?: return
        var casesChanged = false
        for ((roomId, roomJson) in joined) {
            val room = roomJson.jsonObject
            val timeline = room["timeline"]?.jsonObject
            // Events that fail to decode are skipped one at a time; the rest of the room's events
            // still count.
            val events = (timeline?.get("events") as? JsonArray).orEmpty().mapNotNull {
                runCatching { json.decodeFromJsonElement(MatrixEvent.serializer(), it) }.getOrNull()
            }
            // Receipts are read first, so countActivity below sees my receipt from this same
            // batch.
            readReceipts(roomId, room)
            // The space room's events only feed directory detection and never reach timeline
            // updates or activity.
            if (roomId == spaceRoomId) {
                directoryEvents(events)
                continue
            }
            if (events.isEmpty()) continue
            // limited tells collectors that the batch left a gap before these events.
            _timelineUpdates.emit(MatrixTimelineUpdate(roomId, events, timeline?.get("limited")?.jsonPrimitive?.booleanOrNull ?: false))
            countActivity(roomId, events)
            // adopt is evaluated first, so it runs even when casesChanged is already true.
            if (!isKnown(roomId)) casesChanged = adopt(roomId, events) || casesChanged
            // A known case room asks for a case reload only when it carries the CRM's case-changed
            // event.
            if (roomId in clientCaseRoomIds && events.any { it.type == CASE_CHANGED_EVENT }) casesChanged = true
            publish(roomId)
        }
        // One emission per sync, however many case rooms changed.
        if (casesChanged) _clientCaseChanges.emit(Unit)
    }

    /**
     * Receipt content maps event id to m.read to user id. Each user's position from this batch
     * replaces the stored one, other users stay, and a missing ts becomes 0.
     */
    private fun readReceipts(roomId: String, room: JsonObject) {
        val ephemeral = (room["ephemeral"]?.jsonObject?.get("events") as? JsonArray).orEmpty()
        for (event in ephemeral.map { it.jsonObject }.filter { it["type"]?.jsonPrimitive?.content == "m.receipt" }) {
            val positions = mutableMapOf<String, MatrixReadReceiptPosition>()
            event["content"]?.jsonObject?.forEach { (eventId, receipt) ->
                receipt.jsonObject["m.read"]?.jsonObject?.forEach { (userId, data) ->
                    positions[userId] = MatrixReadReceiptPosition(eventId, data.jsonObject["ts"]?.jsonPrimitive?.longOrNull ?: 0L)
                }
            }
            _readReceipts.update { all -> all + (roomId to (all[roomId].orEmpty() + positions)) }
        }
    }

    /**
     * Messages of others count as unread until a message or receipt of mine comes after them.
     */
    private fun countActivity(roomId: String, events: List<MatrixEvent>) = synchronized(activity) {
        // Example: other A, mine B, other C, other D, with my receipt on C. The loop gives 2,
        // because B resets the count and C and D add one each. The recount after C then gives 1. A
        // receipt whose event is not in this batch leaves the loop count as it is.
        val state = activity.getOrPut(roomId, ::RoomActivity)
        val myRead = _readReceipts.value[roomId]?.get(session.userId)?.eventId
        for (event in events.filter { it.type == "m.room.message" }) {
            state.timestamp = maxOf(state.timestamp, event.originServerTimestamp)
            state.lastMessage = event.content.body.orEmpty()
            state.unread = if (event.sender == session.userId) 0 else state.unread + 1
        }
        if (myRead != null) {
            val readIndex = events.indexOfFirst { it.eventId == myRead }
            if (readIndex >= 0) {
                state.unread = events.drop(readIndex + 1).count { it.type == "m.room.message" && it.sender != session.userId }.toLong()
            }
        }
    }

    /**
     * With stored revision 5, revisions 4 and 7 in a batch store and report 7. Revisions 3 and 5
     * give null, and a change is then reported only if a member event came too.
     */
    private fun directoryEvents(events: List<MatrixEvent>) {
        val revision = events.mapNotNull { it.content.revision }.maxOrNull()?.takeIf { it > directoryRevision }
        val membershipChanged = events.any { it.type == "m.room.member" }
        if (revision == null && !membershipChanged) return
        revision?.let { directoryRevision = it }
        _directoryChanges.tryEmit(EmployeeDirectoryChange(revision, membershipChanged))
    }

    private fun isKnown(roomId: String) = roomId in clientCaseRoomIds ||
        _rooms.value.any { it.roomId == roomId } || _groupRooms.value.any { it.roomId == roomId }

    /**
     * A room that came up since the start: a colleague's direct room joins the list, a group its
     * list, and a client-case room asks for the cases to be reloaded (returns true).
     */
    private fun adopt(roomId: String, events: List<MatrixEvent>): Boolean {
        // Needs the create event in this batch; without it nothing is adopted from this batch.
        val roomType = events.firstOrNull { it.type == "m.room.create" }?.content?.type ?: return false
        // Joined members are the state keys of join member events in this batch.
        val members = events.filter { it.type == "m.room.member" && it.content.membership == "join" }.mapNotNull { it.stateKey }
        when (roomType) {
            // A case room is not listed here; returning true makes apply ask for a case reload.
            CLIENT_CASE_ROOM_TYPE -> return true
            // first cannot fail here, since the create event was found above. The name is the
            // batch's last m.room.name, or empty without one.
            GROUP_ROOM_TYPE -> ensureGroup(EmployeeGroupRoomPreview(
                roomId = roomId,
                name = events.lastOrNull { it.type == "m.room.name" }?.content?.name.orEmpty(),
                creatorMatrixUserId = events.first { it.type == "m.room.create" }.sender,
                memberMatrixUserIds = members,
                memberCount = members.size,
            ))
            else -> _employeeDirectory.value.firstOrNull { it.matrixUserId != session.userId && it.matrixUserId in members }?.let { peer ->
                _rooms.update { rooms -> sortEmployeeRoomPreviews(rooms + withActivity(EmployeeRoomPreview(roomId, peer, 0L, 0L))) }
            }
        }
        return false
    }

    /**
     * The unread count comes from activity as is, and the timestamp is the later of seed and
     * activity. A room without activity is returned unchanged.
     */
    private fun withActivity(room: EmployeeRoomPreview): EmployeeRoomPreview =
        synchronized(activity) { activity[room.roomId] }?.let { room.copy(timestamp = maxOf(room.timestamp, it.timestamp), unreadCount = it.unread) } ?: room

    /**
     * Unlike for direct rooms, the group's timestamp is taken from activity as is.
     */
    private fun withActivity(group: EmployeeGroupRoomPreview): EmployeeGroupRoomPreview =
        synchronized(activity) { activity[group.roomId] }?.let { group.copy(timestamp = it.timestamp, unreadCount = it.unread) } ?: group

    private fun publish(roomId: String) {
        // Direct rooms are re-sorted only when this room is listed; groups keep their order.
        _rooms.update { rooms -> if (rooms.none { it.roomId == roomId }) rooms else sortEmployeeRoomPreviews(rooms.map { if (it.roomId == roomId) withActivity(it) else it }) }
        _groupRooms.update { groups -> groups.map { if (it.roomId == roomId) withActivity(it) else it } }
        if (roomId in clientCaseRoomIds) publishCaseActivities()
    }

    private fun publishCaseActivities() {
        _clientCaseActivities.value = synchronized(activity) {
            // Only tracked case rooms with recorded activity appear, so a room with no activity
            // yet is absent rather than zero.
            clientCaseRoomIds.mapNotNull { id -> activity[id]?.let { id to EmployeeCaseRoomActivity(it.timestamp, it.unread, it.lastMessage) } }.toMap()
        }
    }

    private companion object {
        /** Posted by the CRM in a case's room when the case itself changed. */
        const val CASE_CHANGED_EVENT = "ru.saydocrm.case_changed"

        /** Under OkHttp's default 10 s read timeout. */
        const val SYNC_TIMEOUT_MS = 8_000
    }
}
