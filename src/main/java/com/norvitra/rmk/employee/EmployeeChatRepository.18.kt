package com.norvitra.rmk.employee

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.StateFlow

class EmployeeChatRepository(
    private val session: EmployeeSession,
    private val client: HttpClient,
    private val roomPreviews: StateFlow<List<EmployeeRoomPreview>>,
) {
    // Loads the joined rooms, finds the employee in each room and takes the latest
    // message time; rooms that fail to load are skipped.
    suspend fun roomPreviews(
        employees: List<EmployeeDirectoryEntry>,
        excludedRoomIds: Set<String>,
    ): List<EmployeeRoomPreview> {
        val response = client.get {
            // trimEnd keeps a base URL with a trailing slash from producing "//".
            url("${session.homeserverUrl.trimEnd('/')}/_matrix/client/v3/joined_rooms")
            bearerAuth(session.accessToken)
        }
        // A failed room list fails the whole call, unlike a failed room, which is skipped.
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось загрузить комнаты")
        // If two entries share a matrixUserId, associateBy keeps the last one.
        val byUserId = employees.associateBy { it.matrixUserId }
        return response.body<MatrixJoinedRoomsResponse>().joinedRooms
            .filterNot { it in excludedRoomIds }
            .mapNotNull { roomId ->
                runCatching {
                    val membersResponse = client.get {
                        url(matrixRoomUrl(roomId, "joined_members"))
                        bearerAuth(session.accessToken)
                    }
                    if (!membersResponse.status.isSuccess()) return@runCatching null
                    // The peer is the first joined member, other than the signed-in user, who
                    // appears in the directory. Rooms with no such member are dropped.
                    val peer = membersResponse.body<MatrixJoinedMembersResponse>().joined.keys
                        .asSequence()
                        .filter { it != session.userId }
                        .mapNotNull { byUserId[it] }
                        .firstOrNull()
                        ?: return@runCatching null
                    val lastEvent = messages(roomId).chunk
                        .firstOrNull { it.type == "m.room.message" && !it.content.body.isNullOrBlank() }
                    // A room with no non-blank text message gets timestamp 0, so it sorts after
                    // every room with messages.
                    EmployeeRoomPreview(roomId, peer, lastEvent?.originServerTimestamp ?: 0L, 0L)
                }.getOrNull()
            }
            .sortedByDescending { it.lastMessageTimestamp }
    }
}
