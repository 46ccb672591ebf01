package com.norvitra.rmk.employee

import com.norvitra.shared.messenger.MatrixMessagesPage
import com.norvitra.shared.messenger.MatrixRoomClient
import kotlinx.coroutines.flow.StateFlow

class EmployeeChatRepository(
    private val matrixRooms: MatrixRoomClient,
    private val matrixSync: EmployeeMatrixSync,
    private val roomPreviews: StateFlow<List<EmployeeRoomPreview>>,
    private val employeeDirectory: StateFlow<List<EmployeeDirectoryEntry>>,
) {
    suspend fun startRoomSync(
        employeeDirectorySnapshot: EmployeeDirectorySnapshot,
        clientCasePreviews: List<EmployeeClientCasePreview>,
    ) {
        val groups = loadGroupRooms()
        // Each preview gives its own room and, when it has a deal, the deal's employee room. Nulls
        // are dropped and repeats merged, so two previews, one with a deal, give at most three
        // ids.
        val clientCaseRoomIds = clientCasePreviews
            .flatMap { listOf(it.roomId, it.deal?.employeeRoomId) }
            .filterNotNull()
            .toSet()
        val employees = employeeDirectorySnapshot.employees
        val rooms = roomPreviews(
            employees = employees,
            excludedRoomIds = listOfNotNull(employeeDirectorySnapshot.spaceRoomId).toSet() +
                groups.map { it.roomId } +
                clientCaseRoomIds,
        )
        matrixSync.start(
            employees = employees,
            rooms = rooms,
            groups = groups,
            clientCaseRoomIds = clientCaseRoomIds,
            employeeDirectorySpaceRoomId = employeeDirectorySnapshot.spaceRoomId,
            employeeDirectoryRevision = employeeDirectorySnapshot.revision,
        )
    }

    suspend fun updateEmployeeDirectory(employeeDirectorySnapshot: EmployeeDirectorySnapshot) {
        matrixSync.updateDirectory(
            employees = employeeDirectorySnapshot.employees,
            spaceRoomId = employeeDirectorySnapshot.spaceRoomId,
            revision = employeeDirectorySnapshot.revision,
        )
    }

    suspend fun refreshRooms(clientCasePreviews: List<EmployeeClientCasePreview>) {
        val employees = employeeDirectory.value
        val groups = loadGroupRooms()
        val clientCaseRoomIds = clientCasePreviews
            .flatMap { listOf(it.roomId, it.deal?.employeeRoomId) }
            .filterNotNull()
            .toSet()
        matrixSync.refreshGroupSeeds(groups)
        matrixSync.updateClientCaseRoomIds(clientCaseRoomIds)
        // Group and client-case seeds are refreshed even when the directory is empty. Only the
        // room seeds need employees, so only that step is skipped.
        if (employees.isEmpty()) return

        val rooms = roomPreviews(
            employees = employees,
            excludedRoomIds = listOfNotNull(matrixSync.directorySpaceRoomId()).toSet() +
                groups.map { it.roomId } +
                clientCaseRoomIds,
        )
        matrixSync.refreshRoomSeeds(rooms)
    }

    suspend fun matrixClientCaseRoomsChanged(clientCasePreviews: List<EmployeeClientCasePreview>) {
        matrixSync.updateClientCaseRoomIds(
            clientCasePreviews
                .flatMap { listOf(it.roomId, it.deal?.employeeRoomId) }
                .filterNotNull()
                .toSet(),
        )
    }

    /**
     * A null from asks for the first page. Each page holds at most MessagePageLimit (50) messages.
     */
    suspend fun messages(
        roomId: String,
        from: String? = null,
    ): MatrixMessagesPage =
        matrixRooms.messages(roomId, from = from, limit = MessagePageLimit)

    suspend fun send(
        roomId: String,
        body: String,
        transactionId: String,
        replyToEventId: String? = null,
    ): String {
        val eventId = matrixRooms.sendText(roomId, body, transactionId, replyToEventId)
        // Activity is recorded only after sendText returns, so a failed send records nothing.
        matrixSync.recordLocalActivity(
            roomId = roomId,
            activityAt = currentEpochMilliseconds(),
        )
        return eventId
    }

    /**
     * Unlike send, reactions record no local activity.
     */
    suspend fun sendReaction(
        roomId: String,
        targetEventId: String,
        key: String,
        transactionId: String,
    ): String = matrixRooms.sendReaction(roomId, targetEventId, key, transactionId)

    suspend fun redactReaction(
        roomId: String,
        reactionEventId: String,
        transactionId: String,
    ) {
        matrixRooms.redact(roomId, reactionEventId, transactionId)
    }

    private companion object {
        private const val MessagePageLimit = 50
    }
}
