package com.norvitra.rmk.employee

import com.norvitra.rmk.employee.deals.data.DealCardRepository
import com.norvitra.shared.messenger.MatrixReadReceiptPosition
import com.norvitra.shared.messenger.MatrixRoomClient
import com.norvitra.shared.messenger.MatrixSession
import com.norvitra.shared.messenger.MatrixTimelineUpdate
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Every request made here and by the helpers below goes through the one shared client and
 * authenticates with session.accessToken.
 */
class EmployeeChatRepository(
    private val session: EmployeeSession,
    private val client: HttpClient = createPlatformHttpClient(),
    platformStore: KeyValueStore? = null,
) {
    private val dealCards = DealCardRepository(session, client)
    internal val media = MatrixMediaApi(session, client)
    /**
     * The homeserver URL, token and user id are read once, when the repository is built.
     */
    private val matrixRooms = MatrixRoomClient(
        session = MatrixSession(
            homeserverUrl = session.homeserverUrl,
            accessToken = session.accessToken,
            userId = session.userId,
        ),
        httpClient = client,
    )
    private val matrixSync = EmployeeMatrixSync(
        session = session,
        client = client,
        platformStore = platformStore,
    )

    /**
     * Each of these flows is matrixSync's own instance, so this class keeps no chat state of its
     * own.
     */
    val roomPreviews: StateFlow<List<EmployeeRoomPreview>> = matrixSync.rooms

    val groupRooms: StateFlow<List<EmployeeGroupRoomPreview>> = matrixSync.groupRooms

    val clientCaseActivities: StateFlow<Map<String, EmployeeCaseRoomActivity>> =
        matrixSync.clientCaseActivities

    val timelineUpdates: SharedFlow<MatrixTimelineUpdate> =
        matrixSync.timelineUpdates

    val readReceipts: StateFlow<Map<String, Map<String, MatrixReadReceiptPosition>>> =
        matrixSync.readReceipts

    val directoryChanges: SharedFlow<EmployeeDirectoryChange> =
        matrixSync.directoryChanges

    val clientCaseChanges: SharedFlow<Unit> =
        matrixSync.clientCaseChanges

    val sessionExpired: SharedFlow<Unit> =
        matrixSync.sessionExpired

    val employeeDirectory: StateFlow<List<EmployeeDirectoryEntry>> =
        matrixSync.employeeDirectory

    /**
     * Loads the employee list. Avatars already known from the current directory
     * are passed along; the revision and the employee space room id come from
     * response headers.
     */
    suspend fun loadEmployeeDirectory(): EmployeeDirectorySnapshot {
        val response = client.get("https://crm-api.example/employees") {
            bearerAuth(session.accessToken)
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось загрузить сотрудников")
        val entries = response.body<List<EmployeeDirectoryEntry>>()
        // Avatars are keyed by Matrix user id from the current directory; on the first load the
        // map is empty.
        val cachedAvatars = employeeDirectory.value.associate { it.matrixUserId to it.avatarMxc }
        // coroutineScope returns only after any coroutines started inside it finish.
        val directory = coroutineScope { entries.withAvatars(this@EmployeeChatRepository, cachedAvatars) }
        // A missing or non-numeric revision header becomes 0.
        val revision = response.headers["X-SaydoCRM-Directory-Revision"]?.toLongOrNull() ?: 0L
        // A blank header is treated like a missing one and gives null.
        val spaceRoomId = response.headers["X-SaydoCRM-Employee-Space-Room-Id"]?.takeIf { it.isNotBlank() }
        return EmployeeDirectorySnapshot(directory, revision, spaceRoomId)
    }

    /**
     * Opens a direct message room with another employee and returns its room id.
     */
    suspend fun openDm(accountId: String): String {
        // The account id is percent-encoded as a single path segment, so a slash in it stays in
        // that segment.
        val response = client.post("https://crm-api.example/employees/${accountId.encodeURLPathPart()}/dm") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(EmptyBody())
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось открыть личный чат")
        val room = response.body<EmployeeDmResponse>()
        // Make the room known to the sync before handing its id back.
        matrixSync.ensureRoom(room.roomId)
        return room.roomId
    }

}
