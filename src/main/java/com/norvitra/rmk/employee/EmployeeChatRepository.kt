/*
 * Wraps the employee side of the app: a CRM REST backend and a Matrix homeserver, both reached
 * through one Ktor HttpClient with the session's bearer token. Most request methods follow the
 * same steps. They build a URL from CRM_BASE_URL with path-encoded ids and send the request. A
 * non-2xx status becomes an IllegalStateException carrying the server's detail or a fixed message
 * with the status code; otherwise the body is decoded. Calls that create or reveal rooms then pass
 * the room ids to the shared EmployeeMatrixSync, whose flows the class hands on to the UI.
 * Top-level helpers after the class sort previews, parse department colours and turn client cases
 * into deal previews.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.norvitra.rmk.employee.deals.data.CaseContractorAssignmentResponse
import com.norvitra.rmk.employee.deals.data.CaseContractorInfo
import com.norvitra.rmk.employee.deals.data.CaseContractorInfoResponse
import com.norvitra.rmk.employee.deals.data.DealCardRepository
import com.norvitra.rmk.employee.deals.data.DealContractParty
import com.norvitra.rmk.employee.deals.data.DealCurrencyRates
import com.norvitra.rmk.employee.deals.model.EmployeeDealCard
import com.norvitra.shared.messenger.MatrixMediaInfo
import com.norvitra.shared.messenger.MatrixMessagesPage
import com.norvitra.shared.messenger.MatrixReadReceiptPosition
import com.norvitra.shared.messenger.MatrixRoomClient
import com.norvitra.shared.messenger.MatrixSession
import com.norvitra.shared.messenger.MatrixThumbnailInfo
import com.norvitra.shared.messenger.MatrixTimelineUpdate
import com.norvitra.shared.messenger.PreparedMatrixChatImage
import com.norvitra.shared.messenger.ProcessedMatrixImage
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.decodeURLPart
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * One HttpClient serves the CRM calls, the media api, the room client and the sync, so close
 * releases it for all of them at once.
 */
class EmployeeChatRepository(
    private val session: EmployeeSession,
    private val client: HttpClient = createPlatformHttpClient(),
    platformStore: KeyValueStore? = null,
) {
    /**
     * Deal card, contractor and currency-rate calls are delegated here instead of being built in
     * this class.
     */
    private val dealCards = DealCardRepository(session, client)
    /**
     * Used for every avatar lookup, upload and media download below.
     */
    internal val media = MatrixMediaApi(session, client)
    /**
     * Reads the homeserver URL, token and user id from the employee session once, at construction,
     * so Matrix room calls act as the logged-in employee.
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
     * These flows are the sync's own flows, handed on without change, so subscribers see exactly
     * what EmployeeMatrixSync publishes.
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
        // The body is decoded only after the status check, so an error page is never parsed as a
        // list of employees.
        val response = client.get("$CRM_BASE_URL/employees") {
            bearerAuth(session.accessToken)
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось загрузить сотрудников")
        val entries = response.body<List<EmployeeDirectoryEntry>>()
        // Built from the directory currently held by the sync, before the new list is fetched, so
        // a failed avatar lookup can reuse the last known value.
        val cachedAvatars = employeeDirectory.value.associate { it.matrixUserId to it.avatarMxc }
        // coroutineScope gives the avatar loader a scope in which every lookup runs concurrently;
        // it returns only when all of them have finished.
        val directory = coroutineScope { loadDirectoryAvatars(entries, cachedAvatars) }
        // A missing or non-numeric revision header becomes 0; for example, "abc" yields 0L.
        val revision = response.headers["X-SaydoCRM-Directory-Revision"]?.toLongOrNull() ?: 0L
        // A blank space room id header is treated the same as a missing one and becomes null.
        val spaceRoomId = response.headers["X-SaydoCRM-Employee-Space-Room-Id"]?.takeIf { it.isNotBlank() }
        return EmployeeDirectorySnapshot(directory, revision, spaceRoomId)
    }

    /**
     * Opens a direct message room with another employee and returns its room id.
     */
    suspend fun openDm(accountId: String): String {
        // The account id is path-encoded, and the POST carries an empty JSON body.
        val response = client.post("$CRM_BASE_URL/employees/${accountId.encodeURLPathPart()}/dm") {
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

    /**
     * Starts one async avatar lookup per case in the caller's scope; awaitAll returns the results
     * in input order, so the list keeps its order.
     */
    private suspend fun CoroutineScope.loadClientCaseAvatars(
        clientCases: List<EmployeeClientCasePreview>
    ): List<EmployeeClientCasePreview> = clientCases.map { clientCase ->
        async { clientCase.withClientCaseAvatar() }
    }.awaitAll()

    // A blank or missing client id, or a failed lookup, leaves the case without an avatar.
    private suspend fun EmployeeClientCasePreview.withClientCaseAvatar(): EmployeeClientCasePreview = copy(
        clientAvatarMxc = clientMatrixUserId
            ?.takeIf { it.isNotBlank() }
            ?.let { runCatching { media.avatarUrl(it) }.getOrNull() }
    )

    /**
     * Same pattern for employees: one concurrent lookup each, results in the order of the input
     * list.
     */
    private suspend fun CoroutineScope.loadDirectoryAvatars(
        employees: List<EmployeeDirectoryEntry>,
        previousAvatars: Map<String, String?>
    ): List<EmployeeDirectoryEntry> = employees.map { employee ->
        async {
            employee.withEmployeeAvatar(previousAvatars)
        }
    }.awaitAll()

    // Falls back to the previously known avatar when the lookup fails.
    private suspend fun EmployeeDirectoryEntry.withEmployeeAvatar(previousAvatars: Map<String, String?>): EmployeeDirectoryEntry {
        // Only a thrown failure falls back to the cached value; a lookup that succeeds but returns
        // null clears the avatar.
        return copy(
            avatarMxc = runCatching { media.avatarUrl(matrixUserId) }
                .getOrElse { previousAvatars[matrixUserId] }
        )
    }

    // Newest previews first.
    private class RoomPreviewsByTimestampDescending<T> : Comparator<EmployeeRoomPreview> {
        /**
         * The arguments are swapped to sort newest first: a.timestamp 5 and b.timestamp 9 give a
         * positive result, so b comes before a.
         */
        override fun compare(a: EmployeeRoomPreview, b: EmployeeRoomPreview): Int =
            compareValues(b.timestamp, a.timestamp)
    }

    /**
     * A function object that returns the directory entry for a Matrix user id from the given map,
     * or null when the id is absent.
     */
    private class EmployeeByMatrixUserId(private val receiver: Map<String, EmployeeDirectoryEntry>) : (String) -> EmployeeDirectoryEntry? {
        override fun invoke(matrixUserId: String): EmployeeDirectoryEntry? =
            receiver[matrixUserId]
    }


    /**
     * Opens the direct chat with a contractor's contact by INN; the returned room is registered
     * with the sync before its id is returned.
     */
    suspend fun openClientDm(inn: String): String {
        val response = client.post("$CRM_BASE_URL/contractors/${inn.encodeURLPathPart()}/contact/dm") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(EmptyBody())
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось открыть SayChat с клиентом")
        return response.body<EmployeeDmResponse>().roomId.also { matrixSync.ensureRoom(it) }
    }

    /**
     * The decoded list of groups is also used by leaveGroup, startRoomSync and refreshRooms to
     * update the sync.
     */
    suspend fun loadGroupRooms(): List<EmployeeGroupRoomPreview> {
        val response = client.get("$CRM_BASE_URL/rooms/groups") {
            bearerAuth(session.accessToken)
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось загрузить группы")
        return response.body()
    }

    /**
     * Returns the cases as the server sends them; updateDealInitialInformation calls this to find
     * a case by its deal room.
     */
    suspend fun loadClientCases(): List<EmployeeClientCasePreview> {
        val response = client.get("$CRM_BASE_URL/rooms/client-cases") {
            bearerAuth(session.accessToken)
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось загрузить новые заявки")
        val cases = response.body<List<EmployeeClientCasePreview>>()
        return coroutineScope { cases }
    }

    /**
     * The format goes as a query parameter; the shared private helper reads the proposal number
     * and id from the response headers.
     */
    suspend fun createCommercialProposal(
        caseId: String,
        payload: CommercialProposalCreateRequest,
        format: CommercialProposalDocumentFormat,
    ): GeneratedDocument {
        val response = client.post("$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/commercial-proposals") {
            bearerAuth(session.accessToken)
            parameter("format", format.apiValue)
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
        return commercialProposalDocument(response, format)
    }

    /**
     * The 404 check comes before the success check, so "no proposal yet" returns null instead of
     * throwing.
     */
    suspend fun latestCommercialProposal(caseId: String): CommercialProposalLatestResponse? {
        val response = client.get("$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/commercial-proposals/latest") {
            bearerAuth(session.accessToken)
        }
        // No proposal exists yet for this case
        if (response.status.value == 404) return null
        if (response.status.isSuccess()) return response.body()
        // If the error body decodes and has a detail, that detail is the exception message;
        // otherwise the generic message with the status code is thrown.
        runCatching { response.body<CommercialProposalApiError>().detail }.getOrNull()
            ?.let { detail ->
                throw IllegalStateException(detail)
            }
        throw IllegalStateException("Не удалось загрузить последнее коммерческое предложение (${response.status.value})")
    }

    /**
     * Same error handling as the latest-proposal call, except that no status maps to null.
     */
    suspend fun loadContractOptions(): ContractOptionsResponse {
        val response = client.get("$CRM_BASE_URL/contracts/options") {
            bearerAuth(session.accessToken)
        }
        if (response.status.isSuccess()) return response.body()
        runCatching { response.body<ContractApiError>().detail }.getOrNull()
            ?.let { detail ->
                throw IllegalStateException(detail)
            }
        throw IllegalStateException("Не удалось загрузить настройки договора (${response.status.value})")
    }

    /**
     * error() throws IllegalStateException, so callers see the same exception type as in the other
     * contract calls.
     */
    suspend fun loadContractDraft(caseId: String): ContractDraftEnvelope {
        val response = client.get(
            "$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/contract-draft"
        ) {
            bearerAuth(session.accessToken)
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Prefer the server's error detail; fall back to a generic message with the status code.
        val message = runCatching { response.body<ContractApiError>().detail }.getOrNull()
            ?: "Не удалось загрузить договор (${response.status.value})"
        error(message)
    }

    /**
     * Follows the same success and error handling as loadContractDraft, for the editor context of
     * the case.
     */
    suspend fun loadContractEditor(caseId: String): ContractEditorContext {
        val response = client.get(
            "$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/contract-editor"
        ) {
            bearerAuth(session.accessToken)
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Prefer the server's error detail; fall back to a generic message with the status code.
        val message = runCatching { response.body<ContractApiError>().detail }.getOrNull()
            ?: "Не удалось загрузить шаблон договора (${response.status.value})"
        error(message)
    }

    /**
     * Сохраняет черновик договора кейса. Не-2xx ответы бросают
     * [IllegalStateException] с деталью сервера, а без неё — с общим
     * текстом и кодом ответа.
     */
    suspend fun saveContractDraft(
        caseId: String,
        payload: ContractDraftUpdateRequest,
    ): ContractDraftEnvelope {
        val response = client.put("$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/contract-draft") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        val detail = runCatching { response.body<ContractApiError>().detail }.getOrNull()
        throw IllegalStateException(detail ?: "Не удалось сохранить договор (${response.status.value})")
    }

    /**
     * Формирует договор на сервере. При не-2xx ответе бросает `detail`
     * сервера, а без неё — общий текст с кодом ответа.
     */
    suspend fun generateContract(caseId: String): GeneratedContractResponse {
        val response =
            client.post("$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/contracts/generate") {
                bearerAuth(session.accessToken)
                contentType(ContentType.Application.Json)
                setBody(EmptyBody())
            }
        if (response.status.isSuccess()) {
            return response.body()
        }
        val detail = runCatching { response.body<ContractApiError>().detail }.getOrNull()
        throw IllegalStateException(detail ?: "Не удалось сформировать договор (${response.status.value})")
    }

    // @Suppress("TooManyFunctions")


    suspend fun uploadLeasingContract(caseId: String, file: PickedContractFile): LeasingContractUploadResponse {
        val response = client.post("$ChatBaseUrl/rooms/client-cases/${caseId.encodeURLPathPart()}/contracts/leasing") {
            bearerAuth(session.accessToken)
            // The file name goes path-encoded in a header, because non-ASCII characters cannot be
            // placed there as they are.
            header("X-File-Name", file.fileName.encodeURLPathPart())
            contentType(ContentType.parse(file.mimeType))
            setBody(file.bytes)
        }
        return when {
            response.status.isSuccess() -> response.body<LeasingContractUploadResponse>()
            else -> {
                val message = runCatching { response.body<ContractApiError>().detail }.getOrNull()
                    ?: "Не удалось загрузить договор лизинга (${response.status.value})"
                error(message)
            }
        }
    }

    /**
     * The query is sent unchanged, and at most 8 suggestions are requested through the fixed count
     * parameter.
     */
    suspend fun suggestContractDeliveryAddresses(query: String): List<ContractAddressSuggestion> {
        val response = client.get("$ChatBaseUrl/contracts/address-suggestions") {
            bearerAuth(session.accessToken)
            parameter("query", query)
            parameter("count", 8)
        }
        return when {
            response.status.isSuccess() -> response.body<List<ContractAddressSuggestion>>()
            else -> {
                val message = runCatching { response.body<ContractApiError>().detail }.getOrNull()
                    ?: "Не удалось получить адреса DaData (${response.status.value})"
                error(message)
            }
        }
    }

    // Suspending HTTP loaders that fetch a client case's latest generated contract and its deal documents.

    // Returns null when the case has no generated contract yet (HTTP 404).
    suspend fun loadLatestGeneratedContract(caseId: String): GeneratedContractResponse? {
        val response = client.get("$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/contracts/latest") {
            bearerAuth(session.accessToken)
        }
        if (response.status.value == 404) return null
        if (!response.status.isSuccess()) {
            // Any non-2xx status other than 404 throws: with the server detail if present,
            // otherwise with the generic message and status code.
            val error = runCatching { response.body<ContractApiError>().detail }.getOrNull()
            error(error ?: "Не удалось загрузить последний договор (${response.status.value})")
        }
        return response.body()
    }

    /**
     * Errors here are decoded as CommercialProposalApiError rather than ContractApiError; only the
     * detail field is read.
     */
    suspend fun loadDealDocuments(caseId: String): List<DealDocumentEntry> {
        val response = client.get("$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/documents") {
            bearerAuth(session.accessToken)
        }
        if (!response.status.isSuccess()) {
            val error = runCatching { response.body<CommercialProposalApiError>().detail }.getOrNull()
            error(error ?: "Не удалось загрузить документы сделки (${response.status.value})")
        }
        return response.body()
    }



    /**
     * The file name and MIME type come from the DealDocumentFile passed in, not from the response
     * headers.
     */
    suspend fun dealDocumentFile(
        caseId: String,
        file: DealDocumentFile,
    ): GeneratedDocument {
        val response = client.get("$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/documents/files/${file.fileId.encodeURLPathPart()}") {
            bearerAuth(session.accessToken)
        }
        if (!response.status.isSuccess()) {
            val detail = runCatching { response.body<CommercialProposalApiError>().detail }.getOrNull()
            throw IllegalStateException(detail ?: "Не удалось получить файл сделки (${response.status.value})")
        }
        return GeneratedDocument(
            bytes = response.body(),
            fileName = file.fileName,
            mimeType = file.contentType,
        )
    }

    /**
     * Pdf selects the document's pdfFileName, and any other format selects docxFileName; the MIME
     * type always comes from the format.
     */
    suspend fun generatedContractDocument(
        caseId: String,
        document: GeneratedContractResponse,
        format: CommercialProposalDocumentFormat,
    ): GeneratedDocument {
        val response = client.get("$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/contracts/${document.documentId.encodeURLPathPart()}/file") {
            bearerAuth(session.accessToken)
            parameter("format", format.apiValue)
        }
        if (!response.status.isSuccess()) {
            val detail = runCatching { response.body<ContractApiError>().detail }.getOrNull()
            throw IllegalStateException(detail ?: "Не удалось получить файл договора (${response.status.value})")
        }
        return GeneratedDocument(
            bytes = response.body(),
            fileName = if (format == CommercialProposalDocumentFormat.Pdf) document.pdfFileName else document.docxFileName,
            mimeType = format.mimeType,
        )
    }

    /**
     * Fetches an existing proposal's file; success and error handling are shared with
     * createCommercialProposal through the private overload.
     */
    suspend fun commercialProposalDocument(
        caseId: String,
        proposalId: String,
        format: CommercialProposalDocumentFormat,
    ): GeneratedDocument {
        val response = client.get("$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/commercial-proposals/${proposalId.encodeURLPathPart()}/file") {
            bearerAuth(session.accessToken)
            parameter("format", format.apiValue)
        }
        return commercialProposalDocument(response, format)
    }

    /**
     * The chosen format's API value is sent in the JSON body; on success the server returns the
     * updated case preview.
     */
    suspend fun submitCommercialProposal(
        caseId: String,
        proposalId: String,
        format: CommercialProposalDocumentFormat,
    ): EmployeeClientCasePreview {
        val response = client.post("$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/commercial-proposals/${proposalId.encodeURLPathPart()}/submit") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(CommercialProposalSubmitRequest(format = format.apiValue))
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Prefer the server's error detail; fall back to a generic message with the status code.
        val detail = runCatching {
            response.body<CommercialProposalApiError>().detail
        }.getOrNull() ?: "Не удалось направить КП на согласование (${response.status.value})"
        error(detail)
    }

    /**
     * Private overload that turns a proposal file response into a GeneratedDocument or throws with
     * the server detail or a generic message.
     */
    private suspend fun commercialProposalDocument(
        response: HttpResponse,
        format: CommercialProposalDocumentFormat,
    ): GeneratedDocument {
        if (response.status.isSuccess()) {
            // The number header is trimmed and percent-decoded, or "КП" when absent; with
            // extension "pdf", a header "12%2F3" gives the file name "12/3.pdf".
            val number = commercialProposalNumberFromHeader(response.headers["X-Commercial-Proposal-Number"])
            return GeneratedDocument(
                bytes = response.body<ByteArray>(),
                fileName = "$number.${format.extension}",
                mimeType = format.mimeType,
                proposalId = response.headers["X-Commercial-Proposal-Id"],
                proposalNumber = number,
            )
        }
        val detail = runCatching {
            response.body<CommercialProposalApiError>().detail
        }.getOrNull() ?: "Не удалось получить коммерческое предложение (${response.status.value})"
        error(detail)
    }

    /**
     * Uploads the bytes first and sends the file event with the returned content URI; if the
     * upload throws, no event is sent.
     */
    suspend fun sendDocument(
        roomId: String,
        document: GeneratedDocument,
        transactionId: String,
    ): String {
        val contentUri = media.upload(document)
        val eventId = matrixRooms.sendFile(
            roomId = roomId,
            fileName = document.fileName,
            contentUri = contentUri,
            mimeType = document.mimeType,
            size = document.bytes.size.toLong(),
            transactionId = transactionId,
        )
        // Local activity is recorded at the current time only after the send returns an event id.
        matrixSync.recordLocalActivity(roomId, currentEpochMilliseconds())
        return eventId
    }

    suspend fun loadSalesManagers(): List<ContractorManagerOption> {
        val response = client.get("$CRM_BASE_URL/contractors/managers") { bearerAuth(session.accessToken) }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось загрузить менеджеров")
        return response.body()
    }

    /**
     * Sends the manager's account id in the JSON body and returns the case as the server reports
     * it after reassignment.
     */
    suspend fun assignClientCaseManager(caseId: String, managerAccountId: String): EmployeeClientCasePreview {
        val response = client.patch("$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/manager") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(ClientCaseManagerAssignmentRequest(managerAccountId))
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось назначить менеджера")
        return response.body()
    }

    /**
     * kind, reason and the optional returnAt are forwarded unchanged; returnAt defaults to null.
     */
    suspend fun archiveClientCase(caseId: String, kind: String, reason: String, returnAt: String? = null): EmployeeClientCasePreview {
        val response = client.patch("$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/archive") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(ClientCaseArchiveRequest(kind, reason, returnAt))
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось изменить состояние заявки или сделки")
        return response.body()
    }

    /**
     * Hands the request to the chosen manager unless it is already theirs, then lets the caller
     * start the call. busy is cleared whatever happens; a failure is shown, not thrown.
     */
    suspend fun startCall(
        preview: EmployeeClientCasePreview,
        option: ContractorManagerOption,
        onStarted: () -> Unit,
        busy: MutableState<Boolean>,
        notice: MutableState<String?>,
        error: MutableState<String?>,
    ) {
        try {
            // A case with no assigned manager always goes through reassignment; one already held
            // by this manager skips the request.
            if (preview.assignedManager?.accountId != option.accountId) {
                assignClientCaseManager(preview.caseId, option.accountId)
            }
            notice.value = "Заявка передана: ${option.fullName}"
            onStarted()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (throwable: Throwable) {
            // Any other failure, including the IllegalStateException from the assignment, is shown
            // through error instead of propagating.
            error.value = throwable.message ?: "Не удалось начать звонок"
        } finally {
            // Runs on success, failure and cancellation alike, so busy is always reset.
            busy.value = false
        }
    }

    /** Saves the outcome of a request or deal (archive with kind, reason and return date). */
    suspend fun reportOutcome(
        caseId: String,
        kind: String,
        reason: String,
        returnAt: String?,
        onReported: () -> Unit,
        working: MutableState<Boolean>,
        notice: MutableState<String?>,
        error: MutableState<String?>,
    ) {
        try {
            // onReported runs only when archiving succeeds; a failure goes to error, and
            // cancellation is rethrown as in startCall.
            archiveClientCase(caseId, kind, reason, returnAt)
            notice.value = "Итог сохранён"
            onReported()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (throwable: Throwable) {
            error.value = throwable.message ?: "Не удалось сохранить итог"
        } finally {
            // working is reset in every outcome, including cancellation.
            working.value = false
        }
    }


    /**
     * PATCH with no body; on success the restored case preview is returned.
     */
    suspend fun restoreClientCase(caseId: String): EmployeeClientCasePreview {
        val response = client.patch("$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/restore") {
            bearerAuth(session.accessToken)
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось восстановить")
        return response.body()
    }

    /**
     * contractorInn, clientType, clientSource and notes default to null, so a lead can be created
     * from the required fields alone.
     */
    suspend fun createEmployeeLead(
        fullName: String,
        phone: String,
        contractorInn: String? = null,
        leadSource: String,
        equipmentRequest: String,
        clientType: String? = null,
        clientSource: String? = null,
        notes: String? = null,
    ): EmployeeClientCasePreview {
        val response = client.post("$CRM_BASE_URL/rooms/client-cases/leads") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(
                CoordinatorLeadCreateRequest(
                    fullName = fullName.trim(),
                    phone = phone,
                    contractorInn = contractorInn?.trim()?.ifBlank { null },
                    leadSource = leadSource,
                    equipmentRequest = equipmentRequest,
                    clientType = clientType,
                    clientSource = clientSource,
                    notes = notes?.trim()?.ifBlank { null },
                ),
            )
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось создать лид")
        return response.body<EmployeeClientCasePreview>().also {
            // Start tracking the new lead's room in the Matrix sync.
            matrixSync.trackClientCaseRoomIds(setOf(it.roomId))
        }
    }

    /**
     * The INN is path-encoded into the lookup URL, and a successful response is decoded as the
     * lookup result.
     */
    suspend fun lookupLeadContractor(inn: String): CoordinatorLeadContractorLookup {
        val response = client.get("$CRM_BASE_URL/rooms/client-cases/leads/contractor-lookup/${inn.encodeURLPathPart()}") {
            bearerAuth(session.accessToken)
        }
        if (response.status.isSuccess()) return response.body<CoordinatorLeadContractorLookup>()
        // Prefer the server's error detail; fall back to a generic message with the status code
        val detail = runCatching { response.body<ClientCaseApiError>().detail }.getOrNull()
        // Unlike most calls here, a blank detail counts as missing, so the generic message with
        // the status code is used.
        error(detail?.takeIf { it.isNotBlank() } ?: "Не удалось проверить ИНН (${response.status.value})")
    }

    suspend fun createDeal(caseId: String, name: String?): EmployeeClientCasePreview {
        val response = client.post("$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/deal") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            // A null or blank name is sent as null; "  Pump  " is sent as "Pump".
            setBody(ClientCaseDealCreateRequest(name = name?.trim()?.takeIf { it.isNotBlank() }))
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось создать сделку")
        val preview = response.body<EmployeeClientCasePreview>()
        // Tracks the client room and the deal's employee room; setOfNotNull drops the latter when
        // the response has no deal.
        matrixSync.trackClientCaseRoomIds(
            setOfNotNull(preview.roomId, preview.deal?.employeeRoomId),
        )
        return preview
    }

    suspend fun updateDealStage(caseId: String, stageId: String): EmployeeClientCasePreview {
        val response = client.patch("$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/deal/stage") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(ClientCaseDealStageUpdateRequest(stageId))
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось изменить этап сделки")
        return response.body<EmployeeClientCasePreview>()
    }


    suspend fun createSupplementalDeal(
        caseId: String,
        equipmentNames: List<String>
    ): SupplementalDealCreateResponse {
        // The equipment names are sent as given, with no trimming or de-duplication.
        val response = client.post("$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/deal/supplement") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(SupplementalDealCreateRequest(equipmentNames))
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось создать отдельную сделку")
        val created = response.body<SupplementalDealCreateResponse>()
        // Keep the Matrix sync following the rooms of both the source and the new case.
        matrixSync.trackClientCaseRoomIds(
            setOfNotNull(
                created.sourceCase.roomId,
                created.sourceCase.deal?.employeeRoomId,
                created.supplementalCase.roomId,
                created.supplementalCase.deal?.employeeRoomId
            )
        )
        return created
    }

    suspend fun updateDealName(caseId: String, name: String): EmployeeClientCasePreview {
        val response = client.patch("$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/deal/name") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            // The name is trimmed but not checked for blankness here.
            setBody(ClientCaseDealNameUpdateRequest(name.trim()))
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось изменить название сделки")
        return response.body<EmployeeClientCasePreview>()
    }

    /**
     * Delegates to DealCardRepository, as do the other deal-card, contractor and currency-rate
     * calls below.
     */
    suspend fun loadDealCard(caseId: String): EmployeeDealCard =
        dealCards.load(caseId)

    suspend fun updateDealCard(caseId: String, card: EmployeeDealCard): EmployeeDealCard =
        dealCards.save(caseId, card)

    /**
     * Saves the initial information of the deal whose employees' room is roomId and gives back the
     * refreshed deal, carrying its saved card, and the case.
     */
    suspend fun updateDealInitialInformation(roomId: String, patch: DealInitialInformationPatch): DealInitialInformationUpdate {
        // Scans every client case for the one whose deal has this employee room; no match throws
        // IllegalStateException before anything is saved.
        val caseId = loadClientCases().firstOrNull { it.deal?.employeeRoomId == roomId }?.caseId ?: error("Сделка не найдена")
        val response = client.patch("$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/card") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(patch)
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось сохранить первичную информацию")
        // The response body is the saved card, and it is placed into the returned deal.
        val card = response.body<EmployeeDealCard>()
        // The cases are loaded again after saving to get the updated case; first throws
        // NoSuchElementException if the case is no longer listed.
        val case = loadClientCases().first { it.caseId == caseId }
        val deal = case.toDealPreview() ?: error("Сделка не найдена")
        // The deal's ribbons are replaced by a single ribbon holding only the saved card.
        return DealInitialInformationUpdate(deal.copy(deals = listOf(EmployeeDealRibbon(listOf(card)))), card, case)
    }

    suspend fun lookupDealContractParty(caseId: String, inn: String): DealContractParty =
        dealCards.lookupContractParty(caseId, inn)

    suspend fun loadContractorInfo(caseId: String): CaseContractorInfoResponse =
        dealCards.contractorInfo(caseId)

    /**
     * Returns whatever the repository's lead-marketing update returns.
     */
    suspend fun updateCaseLeadMarketing(caseId: String, clientType: String, clientSource: String, notes: String) =
        dealCards.updateLeadMarketing(caseId, clientType, clientSource, notes)

    suspend fun assignCaseContractor(caseId: String, contractorInn: String): CaseContractorAssignmentResponse =
        dealCards.assignContractor(caseId, contractorInn)

    /**
     * The contractor's INN, legal name, KPP, OGRN and legal address are copied unchanged; only
     * phone, client type and notes come from the caller.
     */
    suspend fun updateContractorMarketing(contractor: CaseContractorInfo, phone: String, clientType: String, notes: String) =
        dealCards.updateContractor(
            inn = contractor.inn,
            legalName = contractor.legalName,
            kpp = contractor.kpp,
            ogrn = contractor.ogrn,
            legalAddress = contractor.legalAddress,
            phone = phone,
            clientType = clientType,
            notes = notes
        )

    suspend fun loadCurrencyRates(): DealCurrencyRates =
        dealCards.currencyRates()

    // Group calls that create, update and list chat rooms on the server, and check each response.


    suspend fun createGroup(
        name: String,
        topic: String,
        avatarMxc: String?,
        memberAccountIds: List<String>
    ): EmployeeGroupRoomPreview {
        val response = client.post("$CRM_BASE_URL/rooms/groups") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(
                EmployeeGroupCreateRequest(
                    name = name,
                    topic = topic,
                    avatarMxc = avatarMxc,
                    memberAccountIds = memberAccountIds.distinct()
                )
            )
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось создать группу")
        val group = response.body<EmployeeGroupRoomPreview>()
        matrixSync.ensureGroup(group)
        return group
    }

    /**
     * Name, topic and avatar are sent together, with avatarMxc allowed to be null; the returned
     * group is pushed to the sync.
     */
    suspend fun updateGroup(
        roomId: String,
        name: String,
        topic: String,
        avatarMxc: String?
    ): EmployeeGroupRoomPreview {
        val response = client.patch("$CRM_BASE_URL/rooms/groups/${roomId.encodeURLPathPart()}") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(EmployeeGroupUpdateRequest(name = name, topic = topic, avatarMxc = avatarMxc))
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось сохранить комнату")
        val group = response.body<EmployeeGroupRoomPreview>()
        matrixSync.ensureGroup(group)
        return group
    }

    suspend fun groupMembers(roomId: String): List<EmployeeGroupMember> {
        val response = client.get("$CRM_BASE_URL/rooms/groups/${roomId.encodeURLPathPart()}/members") {
            bearerAuth(session.accessToken)
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось загрузить участников")
        return response.body()
    }

    /**
     * Returns the updated group, which is passed to the sync so that its group list reflects the
     * new member.
     */
    suspend fun addGroupMember(roomId: String, accountId: String): EmployeeGroupRoomPreview {
        val response = client.post("$CRM_BASE_URL/rooms/groups/${roomId.encodeURLPathPart()}/members") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(EmployeeGroupMemberUpdateRequest(accountId))
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось добавить сотрудника")
        val room = response.body<EmployeeGroupRoomPreview>()
        matrixSync.ensureGroup(room)
        return room
    }

    /**
     * Both ids are path-encoded into the DELETE URL; the resulting group goes to the sync just as
     * when adding a member.
     */
    suspend fun removeGroupMember(roomId: String, accountId: String): EmployeeGroupRoomPreview {
        val response = client.delete("$CRM_BASE_URL/rooms/groups/${roomId.encodeURLPathPart()}/members/${accountId.encodeURLPathPart()}") {
            bearerAuth(session.accessToken)
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось исключить сотрудника")
        val room = response.body<EmployeeGroupRoomPreview>()
        matrixSync.ensureGroup(room)
        return room
    }

    /**
     * Two requests run in order: if the reload of groups throws, the leave has already succeeded
     * on the server, but the caller still gets an exception.
     */
    suspend fun leaveGroup(roomId: String) {
        val response = client.post("$CRM_BASE_URL/rooms/groups/${roomId.encodeURLPathPart()}/leave") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(EmptyBody())
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось покинуть группу")
        // Reload the remaining groups so the Matrix side drops the one just left
        matrixSync.refreshGroupSeeds(loadGroupRooms())
    }

    suspend fun dealRoomMembers(caseId: String): List<EmployeeDealRoomMember> {
        val response = client.get("$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/deal/members") {
            bearerAuth(session.accessToken)
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось загрузить участников сделки")
        return response.body()
    }

    /**
     * Adding or removing a deal member returns the full member list after the change, not only the
     * affected member.
     */
    suspend fun addDealRoomMember(caseId: String, accountId: String): List<EmployeeDealRoomMember> {
        val response = client.post("$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/deal/members") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(EmployeeGroupMemberUpdateRequest(accountId))
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось добавить участника сделки")
        return response.body()
    }

    suspend fun removeDealRoomMember(caseId: String, accountId: String): List<EmployeeDealRoomMember> {
        val response = client.delete("$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/deal/members/${accountId.encodeURLPathPart()}") {
            bearerAuth(session.accessToken)
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось исключить участника сделки")
        return response.body()
    }

    /**
     * Unlike leaveGroup, this does not refresh the sync afterwards.
     */
    suspend fun leaveDealRoom(caseId: String) {
        val response = client.post("$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/deal/leave") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(EmptyBody())
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось выйти из чата сделки")
    }

    // Loads the joined rooms, finds the employee in each room and takes the latest
    // message time; rooms that fail to load are skipped.
    suspend fun roomPreviews(
        employees: List<EmployeeDirectoryEntry>,
        excludedRoomIds: Set<String>,
    ): List<EmployeeRoomPreview> {
        val response = client.get {
            // Calls the Matrix client-server API directly; the trailing slash of the homeserver
            // URL is trimmed to avoid a double slash.
            url("${session.homeserverUrl.trimEnd('/')}/_matrix/client/v3/joined_rooms")
            bearerAuth(session.accessToken)
        }
        checkResponse(response.status.isSuccess(), response.status.value, "Не удалось загрузить комнаты")
        val byUserId = employees.associateBy { it.matrixUserId }
        return response.body<MatrixJoinedRoomsResponse>().joinedRooms
            .filterNot { it in excludedRoomIds }
            .mapNotNull { roomId ->
                runCatching {
                    // mapNotNull runs these requests one room after another, so the time taken
                    // grows with the number of joined rooms.
                    val membersResponse = client.get {
                        url(matrixRoomUrl(roomId, "joined_members"))
                        bearerAuth(session.accessToken)
                    }
                    if (!membersResponse.status.isSuccess()) return@runCatching null
                    // The peer is the first member, in the map's key order, who is not this user
                    // and who is in the directory; rooms with no such member are dropped.
                    val peer = membersResponse.body<MatrixJoinedMembersResponse>().joined.keys
                        .asSequence()
                        .filter { it != session.userId }
                        .mapNotNull { byUserId[it] }
                        .firstOrNull()
                        ?: return@runCatching null
                    // Reads one page of at most 50 events and takes the first text message event
                    // with a non-blank body in that page.
                    val lastEvent = messages(roomId).chunk
                        .firstOrNull { it.type == "m.room.message" && !it.content.body.isNullOrBlank() }
                    // A room with no such message gets timestamp 0, so the descending sort puts it
                    // after every room that has one.
                    EmployeeRoomPreview(roomId, peer, lastEvent?.originServerTimestamp ?: 0L, 0L)
                }.getOrNull()
            }
            .sortedByDescending { it.timestamp }
    }

    /**
     * Callers pass in the snapshot from loadEmployeeDirectory and the case list. This loads the
     * groups, collects case room ids, builds direct-room previews outside those rooms and starts
     * the sync with all of it.
     */
    suspend fun startRoomSync(
        employeeDirectorySnapshot: EmployeeDirectorySnapshot,
        clientCasePreviews: List<EmployeeClientCasePreview>,
    ) {
        val groups = loadGroupRooms()
        // Each case contributes its client room and, when it has a deal, the deal's employee room;
        // for example, r1 and r2 give the set {r1, r2}.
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

    /**
     * Forwards the new snapshot's employees, space room id and revision to the sync unchanged.
     */
    suspend fun updateEmployeeDirectory(employeeDirectorySnapshot: EmployeeDirectorySnapshot) {
        matrixSync.updateDirectory(
            employees = employeeDirectorySnapshot.employees,
            spaceRoomId = employeeDirectorySnapshot.spaceRoomId,
            revision = employeeDirectorySnapshot.revision,
        )
    }

    /**
     * Group and case room ids are pushed to the sync first, so they are updated even when the
     * employee list is empty.
     */
    suspend fun refreshRooms(clientCasePreviews: List<EmployeeClientCasePreview>) {
        val employees = employeeDirectory.value
        val groups = loadGroupRooms()
        val clientCaseRoomIds = clientCasePreviews
            .flatMap { listOf(it.roomId, it.deal?.employeeRoomId) }
            .filterNotNull()
            .toSet()
        matrixSync.refreshGroupSeeds(groups)
        matrixSync.updateClientCaseRoomIds(clientCaseRoomIds)
        // With no employees known, the direct-room previews are not rebuilt, because no member
        // could be matched.
        if (employees.isEmpty()) return

        // The space room id comes from the sync's current state rather than from a snapshot.
        val rooms = roomPreviews(
            employees = employees,
            excludedRoomIds = listOfNotNull(matrixSync.directorySpaceRoomId()).toSet() +
                groups.map { it.roomId } +
                clientCaseRoomIds,
        )
        matrixSync.refreshRoomSeeds(rooms)
    }

    /**
     * Updates only the tracked case room ids, collected the same way as in startRoomSync, without
     * reloading groups or direct rooms.
     */
    suspend fun matrixClientCaseRoomsChanged(clientCasePreviews: List<EmployeeClientCasePreview>) {
        matrixSync.updateClientCaseRoomIds(
            clientCasePreviews
                .flatMap { listOf(it.roomId, it.deal?.employeeRoomId) }
                .filterNotNull()
                .toSet(),
        )
    }

    /**
     * A null from asks for the first page; pass a token from an earlier page to continue paging.
     * Each page is capped at MessagePageLimit.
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
        // Local activity is recorded only after the send returns an event id, so a failed send
        // leaves the sync's activity unchanged.
        val eventId = matrixRooms.sendText(roomId, body, transactionId, replyToEventId)
        matrixSync.recordLocalActivity(
            roomId = roomId,
            activityAt = currentEpochMilliseconds(),
        )
        return eventId
    }

    /**
     * Unlike send, reactions and redactions do not record local activity.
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

    /**
     * MessagePageLimit caps every page fetched through messages at 50 events.
     */
    private companion object {
        private const val MessagePageLimit = 50
    }

    suspend fun sendImage(
        roomId: String,
        image: PreparedMatrixChatImage,
        caption: String?,
        transactionId: String?,
        replyToEventId: String?,
    ): String {
        // The thumbnail, when present, is uploaded before the original; a failure in either upload
        // aborts before any event is sent.
        val thumbnailUrl = image.thumbnail?.let { thumbnail -> media.upload(thumbnail) }
        val url = media.upload(image.original)
        // A null or blank caption (after trimming) falls back to the file name; for example, "  "
        // sends the file name as the body.
        val body = caption?.trim()?.takeIf(String::isNotBlank) ?: image.original.fileName
        // Width, height, type and byte size describe the original; thumbnail info is present only
        // when a thumbnail was prepared.
        val info = MatrixMediaInfo(
            width = image.original.width,
            height = image.original.height,
            mimeType = image.original.mimeType,
            size = image.original.bytes.size.toLong(),
            thumbnailUrl = thumbnailUrl,
            thumbnailInfo = image.thumbnail?.let { thumbnail ->
                MatrixThumbnailInfo(
                    width = thumbnail.width,
                    height = thumbnail.height,
                    mimeType = thumbnail.mimeType,
                    size = thumbnail.bytes.size,
                )
            },
            blurHash = image.blurHash,
        )
        // The activity timestamp is recorded only after the image event is sent.
        return matrixRooms.sendImage(roomId, body, image.original.fileName, url, info, transactionId, replyToEventId).also {
            matrixSync.recordLocalActivity(roomId, currentEpochMilliseconds())
        }
    }

    /**
     * Looks up the avatar for the session's own Matrix user id.
     */
    suspend fun ownAvatarUrl(): String? = media.avatarUrl(session.userId)

    suspend fun employeeAvatarUrl(userId: String): String? = media.avatarUrl(userId)

    suspend fun setOwnAvatar(image: ProcessedMatrixImage): String =
        media.setOwnAvatar(image)

    /**
     * Returns the result of media.upload for the processed image.
     */
    suspend fun uploadRoomAvatar(image: ProcessedMatrixImage): String =
        media.upload(image)

    suspend fun mediaBytes(mxcUri: String): ByteArray =
        media.bytes(mxcUri)

    suspend fun markRead(roomId: String, eventId: String) {
        matrixSync.markRead(roomId, eventId)
    }

    /**
     * Non-suspending variant, so it can be called from outside a coroutine.
     */
    fun markReadInBackground(roomId: String, eventId: String) {
        matrixSync.markReadInBackground(roomId, eventId)
    }

    /**
     * Closes the sync before the shared client that it uses.
     */
    fun close() {
        matrixSync.close()
        client.close()
    }

    /**
     * Builds a Matrix room endpoint: the homeserver URL without a trailing slash, then the
     * path-encoded room id, then the suffix, such as "joined_members".
     */
    private fun matrixRoomUrl(
        roomId: String,
        suffix: String,
    ): String = "${session.homeserverUrl.trimEnd('/')}/_matrix/client/v3/rooms/${roomId.encodeURLPathPart()}/$suffix"

    /**
     * Throws IllegalStateException with the status appended; success false, status 500 and message
     * "X" give "X (500)".
     */
    private fun checkResponse(
        success: Boolean,
        status: Int,
        message: String,
    ) {
        if (!success) {
            error("$message ($status)")
        }
    }
}

/**
 * A getter that returns CRM_BASE_URL on every access; the leasing upload and the address
 * suggestions build their URLs from it.
 */
private val ChatBaseUrl get() = CRM_BASE_URL

/**
 * Plain data holder for an attachment's mxc URI, MIME type, byte size and file name.
 */
data class EmployeeAttachment(
    val mxcUri: String,
    val mimetype: String,
    val size: Long,
    val filename: String,
)

const val CLIENT_CASE_ROOM_TYPE = "ru.saydocrm.client_case"
/**
 * Compared with a stage's behaviorKey in stageActionTitle to decide when a submitted proposal
 * replaces the stage title.
 */
const val FEATURE_COMMERCIAL_PROPOSAL = "documents.commercial_proposal"
const val FEATURE_CONTRACT = "documents.contract"
const val FEATURE_EQUIPMENT_SELECTION = "crm.equipment_selection"
/**
 * Used as the featureKey of the default stage given to requests that have no workflow stage.
 */
const val FEATURE_INITIAL_INFORMATION = "crm.initial_information"
const val GROUP_ROOM_TYPE = "ru.saydocrm.group"
private const val INITIAL_HISTORY_LIMIT = 50
/**
 * Used as the id of that default stage, so every request without a stage shares the same stage
 * entry after de-duplication.
 */
const val INITIAL_INFORMATION_STAGE_ID = "b060cb26-8ae7-4f55-9b64-2eb8ee0a0014"

/**
 * Null or blank input gives "КП". Otherwise the trimmed value is percent-decoded, and if decoding
 * throws, the trimmed raw value is kept.
 */
fun commercialProposalNumberFromHeader(value: String?): String = value
    ?.trim()
    ?.takeIf { it.isNotBlank() }
    ?.let { raw -> runCatching { raw.decodeURLPart() }.getOrDefault(raw) }
    ?: "КП"

fun departmentUiColor(department: EmployeeDepartment?, fallback: Color): Color {
    // Strips one leading '#'; a missing department or colour returns the fallback.
    val raw = department?.color?.trim()?.removePrefix("#") ?: return fallback
    // Only six-character values are accepted, so "#FFF" returns the fallback.
    if (raw.length != 6) return fallback

    val value = raw.toLongOrNull(16) ?: return fallback
    // The hex value is split into bytes; for example, "#1A2B3C" gives red 26, green 43 and blue
    // 60.
    return Color(
        red = ((value shr 16) and 0xFF).toInt(),
        green = ((value shr 8) and 0xFF).toInt(),
        blue = (value and 0xFF).toInt(),
    )
}

/**
 * Rooms with unread messages come first, then newer rooms, then peers' names compared without
 * case.
 */
fun sortEmployeeRoomPreviews(rooms: List<EmployeeRoomPreview>): List<EmployeeRoomPreview> =
    rooms.sortedWith(
        compareByDescending<EmployeeRoomPreview> { it.unreadCount > 0 }
            .thenByDescending { it.timestamp }
            .thenBy { it.employee.fullName.lowercase() },
    )

fun sortPersonalMessageEmployees(
    employees: List<EmployeeDirectoryEntry>,
    rooms: List<EmployeeRoomPreview>,
): List<EmployeeDirectoryEntry> {
    // Rooms are indexed by peer account id; if two rooms share a peer, associateBy keeps the last
    // one.
    val roomByEmployee = rooms.associateBy { it.employee.accountId }
    return employees.sortedWith(
        compareByDescending<EmployeeDirectoryEntry> { roomByEmployee[it.accountId]?.unreadCount ?: 0L > 0L }
            .thenByDescending { roomByEmployee[it.accountId]?.timestamp ?: Long.MIN_VALUE }
            .thenBy { it.fullName.lowercase() },
    )
}

fun managerPipelineStageOptions(
    deals: List<EmployeeDealRoomPreview>,
    requests: List<EmployeeClientCasePreview>,
): List<EmployeeDealStage> = buildList {
    // Each deal adds its whole pipeline and its current stage, so a stage missing from a pipeline
    // still appears.
    deals.forEach { deal ->
        addAll(deal.pipeline)
        add(deal.stage)
    }
    requests.forEach { request ->
        // Requests without a workflow stage are shown at the initial information stage.
        val workflowStage = request.workflowStage ?: EmployeeDealStage(
            id = INITIAL_INFORMATION_STAGE_ID,
            title = "Сбор первичной информации о контрагенте",
            color = "#D6D2C8",
            position = 1,
            featureKey = FEATURE_INITIAL_INFORMATION,
        )
        add(workflowStage)
    }
}
    .distinctBy { stage -> stage.id }
    .sortedBy { stage -> stage.position }

fun EmployeeDealRoomPreview.stageActionTitle(): String {
    // Only a proposal that has a submittedAt value counts here.
    val proposal = commercialProposal?.takeIf { it.submittedAt != null }
    // A commercial-proposal stage with a submitted proposal shows the proposal number with the
    // approval suffix; every other case shows the stage title.
    return if (stage.behaviorKey == FEATURE_COMMERCIAL_PROPOSAL && proposal != null) {
        "${proposal.proposalNumber} на согласовании"
    } else {
        stage.title
    }
}

val EmployeeDealRoomPreview.isCompletedDeal: Boolean
    get() = pipeline.maxByOrNull { it.position }?.id == stage.id

internal fun EmployeeClientCasePreview.toDealPreview(): EmployeeDealRoomPreview? {
    // A case without a deal has no deal preview.
    val deal = deal ?: return null
    // The stage is taken from the pipeline by id; if it is absent, it is rebuilt from the deal's
    // flat stage fields.
    val stage = deal.pipeline
        .firstOrNull { it.id == deal.stageId }
        ?: EmployeeDealStage(
            deal.stageId,
            deal.stageTitle,
            deal.stageColor,
            deal.stagePosition,
            deal.stageFeatureKey,
        )

    return EmployeeDealRoomPreview(
        roomId = deal.employeeRoomId,
        clientRoomId = roomId,
        contractorName = contractorName,
        name = deal.name,
        stage = stage,
        pipeline = deal.pipeline.ifEmpty { listOf(stage) },
        caseId = caseId,
        leadNumber = leadNumber,
        clientName = clientName,
        clientPhone = clientPhone,
        clientMatrixUserId = clientMatrixUserId ?: "",
        clientAvatarMxc = clientAvatarMxc,
        contractorInn = contractorInn ?: "",
        equipmentNames = equipmentNames,
        assignedManager = assignedManager,
        createdAt = createdAt,
        unreadCount = unreadCount,
        timestamp = timestamp,
        commercialProposal = deal.commercialProposal,
        canArchive = canArchive,
    )
}
