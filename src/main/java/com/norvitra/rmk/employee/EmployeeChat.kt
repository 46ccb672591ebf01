package com.norvitra.rmk.employee

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import com.norvitra.shared.messenger.MatrixEvent
import com.norvitra.shared.messenger.MatrixReactionEvent
import com.norvitra.shared.messenger.PreparedMatrixChatImage
import com.norvitra.shared.messenger.initialMatrixBackPagination
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

@Composable
fun EmployeeChatScreen(
    target: EmployeeChatTarget,
    session: EmployeeSession,
    repository: EmployeeChatRepository,
    palette: ThemePalette,
    textColor: Color,
    onOpenChat: (EmployeeChatTarget) -> Unit,
    onDealUpdated: (EmployeeClientCasePreview) -> Unit,
    onClientCaseConverted: (EmployeeClientCasePreview) -> Unit,
    onClientCaseAssigned: () -> Unit,
    onClientCaseArchived: () -> Unit,
    onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val employeeDirectory by repository.employeeDirectory.collectAsState()
    val groupRooms by repository.groupRooms.collectAsState()
    val readReceipts by repository.readReceipts.collectAsState()
    // Prefers the fresh directory entry for the same account so name and department updates show,
    // and falls back to the passed employee when it is not listed.
    val directEmployee = (target as? EmployeeChatTarget.Direct)?.employee
        ?.let { selected ->
            employeeDirectory.firstOrNull { it.accountId == selected.accountId } ?: selected
        }
    // Same refresh for groups, matched by roomId, so the member count stays current.
    val groupPreview = (target as? EmployeeChatTarget.Group)?.group
        ?.let { selectedGroup ->
            groupRooms.firstOrNull { it.roomId == selectedGroup.roomId } ?: selectedGroup
        }
    val dealPreview = (target as? EmployeeChatTarget.Deal)?.deal
    val clientDealPreview = (target as? EmployeeChatTarget.ClientDeal)?.deal
    val newRequestPreview = (target as? EmployeeChatTarget.NewRequest)?.request
    val hasAssignManagerPermission = session.hasPermission("client_cases.assign_manager")
    // For a direct chat the key is the employee's accountId, not a room id, because the DM room
    // may not exist yet. It is resolved later in the roomKey effect.
    val roomKey = when (target) {
        is EmployeeChatTarget.Direct -> directEmployee?.accountId.orEmpty()
        is EmployeeChatTarget.Group -> groupPreview?.roomId.orEmpty()
        is EmployeeChatTarget.Deal -> dealPreview?.roomId.orEmpty()
        is EmployeeChatTarget.ClientDeal -> clientDealPreview?.clientRoomId.orEmpty()
        is EmployeeChatTarget.NewRequest -> newRequestPreview?.roomId.orEmpty()
    }
    val title = when (target) {
        is EmployeeChatTarget.Direct -> directEmployee?.fullName.orEmpty()
        is EmployeeChatTarget.Group -> groupPreview?.name.orEmpty()
        is EmployeeChatTarget.Deal -> {
            // Lead numbers are zero-padded to six digits, e.g. 42 becomes "000042". Longer numbers
            // are kept whole.
            dealPreview?.let { "Сделка №${it.leadNumber.toString().padStart(6, '0')} · ${it.dealName}" }.orEmpty()
        }
        is EmployeeChatTarget.ClientDeal -> {
            // A blank client name falls back to roomName. A null client name yields an empty
            // title.
            clientDealPreview?.let { deal -> deal.clientName?.ifBlank { deal.roomName } }.orEmpty()
        }
        is EmployeeChatTarget.NewRequest -> {
            newRequestPreview?.let { request ->
                val prefix = if (hasAssignManagerPermission) "Лид" else "Заявка"
                "$prefix №${request.leadNumber.toString().padStart(6, '0')}"
            }.orEmpty()
        }
    }
    val subtitle = when (target) {
        is EmployeeChatTarget.Direct -> directEmployee?.department?.name.orEmpty()
        is EmployeeChatTarget.Group -> groupPreview?.let { "Участников: ${it.memberCount}" }.orEmpty()
        is EmployeeChatTarget.Deal -> dealPreview?.roomName.orEmpty()
        is EmployeeChatTarget.ClientDeal -> {
            clientDealPreview?.let { "${it.dealName} · Чат с клиентом" }.orEmpty()
        }
        is EmployeeChatTarget.NewRequest -> {
            // A blank contractor name is replaced by the client phone, and blank parts are dropped
            // before joining, so no stray separators appear.
            newRequestPreview?.let { request ->
                listOf(request.clientName, request.contractorName.ifBlank { request.clientPhone })
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
            }.orEmpty()
        }
    }
    // If two entries share a matrixUserId, the later one wins.
    val participants = employeeDirectory.associate { it.matrixUserId to it.fullName }

    // Every piece of per-chat state is keyed on roomKey. Switching to another target resets
    // messages, paging, drafts, dialogs and manager selection instead of carrying them over.
    val roomIdState = remember(roomKey) { mutableStateOf<String?>(null) }
    var roomId by roomIdState
    val messagesState = remember(roomKey) { mutableStateOf(emptyList<ChatMessage>()) }
    var messages by messagesState
    val matrixEventsState = remember(roomKey) { mutableStateOf(emptyList<MatrixEvent>()) }
    val reactionEventsState = remember(roomKey) { mutableStateOf(emptyList<MatrixReactionEvent>()) }
    val replyTargetState = remember(roomKey) { mutableStateOf<ChatMessage?>(null) }
    var nextToken by remember(roomKey) { mutableStateOf<String?>(null) }
    var initialLoading by remember(roomKey) { mutableStateOf(true) }
    var paging by remember(roomKey) { mutableStateOf(false) }
    var canPage by remember(roomKey) { mutableStateOf(true) }
    val errorState = remember(roomKey) { mutableStateOf<String?>(null) }
    var error by errorState
    var messageText by remember(roomKey) { mutableStateOf("") }
    val lastSendTimestampState = remember(roomKey) { mutableStateOf(0L) }
    var lastSubmittedReadEventId by remember(roomKey) { mutableStateOf<String?>(null) }
    var showKeyboardInput by remember(roomKey) { mutableStateOf(false) }
    var showQuickActions by remember(roomKey) { mutableStateOf(false) }
    var showAttachmentSheet by remember(roomKey) { mutableStateOf(false) }
    val pendingImageState = remember(roomKey) { mutableStateOf<PreparedMatrixChatImage?>(null) }
    var pendingImage by pendingImageState
    val pendingImageCaptionState = remember(roomKey) { mutableStateOf("") }
    var pendingImageCaption by pendingImageCaptionState
    var preparingImage by remember(roomKey) { mutableStateOf(false) }
    val sendingImageState = remember(roomKey) { mutableStateOf(false) }
    val sendingImage by sendingImageState
    var showGroupMembers by remember(roomKey) { mutableStateOf(false) }
    var showDealMembers by remember(roomKey) { mutableStateOf(false) }
    var showGroupProfile by remember(roomKey) { mutableStateOf(false) }
    var showStageOverlay by remember(roomKey) { mutableStateOf(false) }
    var showPipeline by remember(roomKey) { mutableStateOf(false) }
    var showRenameDeal by remember(roomKey) { mutableStateOf(false) }
    var showCaseCard by remember(roomKey) { mutableStateOf(false) }
    var showOutcomeDialog by remember(roomKey) { mutableStateOf(false) }
    var outcomeSubmitting by remember(roomKey) { mutableStateOf(false) }
    var outcomeError by remember(roomKey) { mutableStateOf<String?>(null) }
    var managerOptions by remember(roomKey) { mutableStateOf(emptyList<ContractorManagerOption>()) }
    var selectedManager by remember(roomKey) { mutableStateOf<ContractorManagerOption?>(null) }
    var pendingManagerConfirmation by remember(roomKey) { mutableStateOf<ContractorManagerOption?>(null) }
    var managerMenuOpen by remember(roomKey) { mutableStateOf(false) }
    var managersLoading by remember(roomKey) { mutableStateOf(false) }
    var assigningManager by remember(roomKey) { mutableStateOf(false) }
    var managerError by remember(roomKey) { mutableStateOf<String?>(null) }

    val keyboardFocusRequester = remember {
        FocusRequester()
    }
    val softwareKeyboardController = LocalSoftwareKeyboardController.current
    val speechCoordinator = LocalSpeechCoordinator.current
    val phoneDialer = rememberPhoneDialer()
    val clipboardCopier = rememberClipboardCopier()
    val canManageAssigned = session.hasPermission("client_cases.manage_assigned")

    // Authorized request recipients can assign a sales manager.
    val canAssignRequestManager = newRequestPreview?.canAssignManager == true &&
        session.hasPermission("client_cases.assign_manager")
    // Case id for the card comes from the request, then the deal, then the client deal. The first
    // non-null wins.
    val caseId = newRequestPreview?.caseId ?: dealPreview?.caseId ?: clientDealPreview?.caseId
    // Outcome and archive apply only to requests and deals, never to a client-deal chat.
    val outcomeCaseId = newRequestPreview?.caseId ?: dealPreview?.caseId
    // 0 is used only when neither preview is present. The outcome dialog is then never shown,
    // because outcomeCaseId is null.
    val outcomeLeadNumber = newRequestPreview?.leadNumber ?: dealPreview?.leadNumber ?: 0L
    val outcomeKind = if (dealPreview != null) "deal" else "new_request"
    // Archiving needs a case, the archive permission, and either manager-assign rights, a deal, or
    // a request assigned to this user. A request already archived is excluded.
    val canArchive = outcomeCaseId != null &&
        session.hasPermission("client_cases.archive") &&
        (hasAssignManagerPermission || dealPreview != null || newRequestPreview?.assignedToMe == true) &&
        newRequestPreview?.isArchived != true
    val headerColor = palette.roomsHeader
    val headerContentColor = contrastingContentColor(headerColor)

    // Manager state is cleared before the permission check, so losing the ability to assign also
    // empties the list and selection.
    LaunchedEffect(roomKey, canAssignRequestManager) {
        managerOptions = emptyList()
        selectedManager = null
        managerMenuOpen = false
        managerError = null
        if (!canAssignRequestManager) return@LaunchedEffect
        managersLoading = true
        try {
            val options = repository.loadSalesManagers()
            managerOptions = options
            // Preselects the currently assigned manager only if it appears in the loaded options,
            // otherwise nothing is selected.
            selectedManager = newRequestPreview?.assignedManager?.accountId?.let { currentId ->
                options.firstOrNull { it.accountId == currentId }
            }
        } catch (throwable: Throwable) {
            // Falls back to a fixed message when the exception has none.
            managerError = throwable.message ?: "Не удалось загрузить менеджеров"
        } finally {
            managersLoading = false
        }
    }

    // The source sheet closes before preparation starts. preparingImage blocks back and dismissal
    // until the image is ready or has failed.
    val attachmentPicker = rememberAttachmentPicker { picked ->
        showAttachmentSheet = false
        scope.launch {
            preparingImage = true
            runCatching { prepareMatrixChatImage(picked) }
                .onSuccess {
                    pendingImage = it
                    pendingImageCaption = ""
                }
                .onFailure { error = it.message }
            preparingImage = false
        }
    }

    // Back closes the topmost open layer before leaving the chat.
    PlatformBackHandler(true) {
        if (showDealMembers) {
            showDealMembers = false
        } else if (showPipeline) {
            showPipeline = false
        } else if (showStageOverlay) {
            showStageOverlay = false
        } else if (pendingImage != null && !sendingImage) {
            pendingImage = null
            pendingImageCaption = ""
        } else if (!preparingImage) {
            if (showAttachmentSheet) {
                showAttachmentSheet = false
            } else if (showQuickActions) {
                showQuickActions = false
            } else if (showKeyboardInput) {
                showKeyboardInput = false
            } else {
                closeChat(onBack)
            }
        }
    }

    LaunchedEffect(showKeyboardInput) {
        if (!showKeyboardInput) {
            softwareKeyboardController?.hide()
            return@LaunchedEffect
        }
        // Short pause before focusing so the input field is in composition. runCatching keeps a
        // requester that is not yet attached from throwing.
        delay(50)
        runCatching { keyboardFocusRequester.requestFocus() }
        softwareKeyboardController?.show()
    }

    // Reruns only when roomKey changes. For a direct target without a room id, a DM room is opened
    // first. roomId is set before the first page is fetched so the live-update effect can start.
    // initialLoading is cleared on failure too.
    LaunchedEffect(roomKey) {
        initialLoading = true
        error = null
        runCatching {
            val resolvedRoomId = when (target) {
                is EmployeeChatTarget.Direct -> target.roomId ?: repository.openDm(target.employee.accountId)
                is EmployeeChatTarget.Group -> target.group.roomId
                is EmployeeChatTarget.Deal -> target.deal.roomId
                is EmployeeChatTarget.ClientDeal -> target.deal.clientRoomId
                is EmployeeChatTarget.NewRequest -> target.request.roomId
            }
            roomId = resolvedRoomId
            val page = repository.messages(resolvedRoomId)
            mergeMatrixEvents(session, reactionEventsState, matrixEventsState, messagesState, page.chunk)
            // The first page's end token decides whether back-pagination is possible at all. Later
            // pages use page.end directly.
            val pagination = initialMatrixBackPagination(page.end)
            nextToken = pagination.token
            canPage = pagination.canLoadMore
        }.onFailure {
            error = it.message ?: "Не удалось открыть чат"
        }
        initialLoading = false
        if (messages.isNotEmpty()) {
            // Index 0 holds the newest message, since older pages are loaded near the end of the
            // list.
            listState.scrollToItem(0)
        }
    }

    LaunchedEffect(roomId) {
        val activeRoomId = roomId ?: return@LaunchedEffect
        repository.timelineUpdates
            .filter { it.roomId == activeRoomId }
            .collect { update ->
                mergeMatrixEvents(session, reactionEventsState, matrixEventsState, messagesState, update.events)
                // Auto-scrolls to the newest item only when the user is already at index 0 or 1.
                // Someone reading older history keeps their position.
                if (listState.firstVisibleItemIndex <= 1) {
                    launch { listState.animateScrollToItem(0) }
                }
            }
    }

    // Marks the newest visible incoming message as read.
    LaunchedEffect(roomId, listState) {
        val activeRoomId = roomId ?: return@LaunchedEffect
        snapshotFlow {
            val visibleKeys = listState.layoutInfo.visibleItemsInfo.mapTo(LinkedHashSet()) { it.key.toString() }
            messages.asSequence()
                .filter { !it.mine && it.eventId != null && visibleKeys.contains(it.key) }
                .maxByOrNull { it.timestamp }
                ?.eventId
        }
            .distinctUntilChanged()
            .filter { it != null }
            .collect { eventId ->
                if (eventId != null && eventId != lastSubmittedReadEventId) {
                    lastSubmittedReadEventId = eventId
                    runCatching { repository.sendReadReceipt(activeRoomId, eventId) }
                }
            }
    }

    // Loads older messages while scrolling close to the end of the list.
    LaunchedEffect(listState, nextToken, canPage) {
        snapshotFlow {
            val layoutInfo = listState.layoutInfo
            val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            val remaining = layoutInfo.totalItemsCount - 1 - lastVisibleIndex
            listState.isScrollInProgress && remaining <= 40
        }
            .distinctUntilChanged()
            .filter { it }
            .debounce(100)
            .collect {
                // Skips the event until the room is resolved and a token exists.
                val activeRoomId = roomId ?: return@collect
                val token = nextToken ?: return@collect
                // The paging flag stops a second request for the same token while one is in
                // flight. A null page.end marks the start of history and stops further loads.
                if (paging || !canPage) return@collect
                paging = true
                runCatching { repository.messages(activeRoomId, token) }
                    .onSuccess { page ->
                        mergeMatrixEvents(session, reactionEventsState, matrixEventsState, messagesState, page.chunk)
                        nextToken = page.end
                        canPage = page.end != null
                    }
                    .onFailure { error = it.message }
                paging = false
            }
    }

    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = palette.background
        ) {
            Column {
                Box(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        text = title,
                        color = textColor
                    )
                    Text(
                        text = subtitle,
                        color = textColor
                    )
                }
            }
        }
        if (showAttachmentSheet) {
            AttachmentSourceSheet(
                palette,
                textColor,
                { showAttachmentSheet = false },
                attachmentPicker.openGallery,
                attachmentPicker.openCamera
            )
        }
        // Shown during preparation as well, before any image exists, so the user sees progress.
        if (preparingImage || pendingImage != null) {
            ChatImageSendOverlay(
                pendingImage,
                pendingImageCaption,
                preparingImage,
                sendingImage,
                palette,
                textColor,
                { pendingImageCaption = it },
                {
                    // Closing is ignored while the image is being prepared or sent, so an
                    // in-flight send keeps its image.
                    if (!sendingImage && !preparingImage) {
                        pendingImage = null
                        pendingImageCaption = ""
                    }
                },
                {
                    sendPendingImage(
                        session,
                        scope,
                        roomIdState,
                        pendingImageState,
                        sendingImageState,
                        pendingImageCaptionState,
                        replyTargetState,
                        lastSendTimestampState,
                        messagesState,
                        listState,
                        repository,
                        errorState
                    )
                }
            )
        }
        if (showGroupMembers && groupPreview != null) {
            EmployeeGroupMembersDialog(
                groupPreview,
                employeeDirectory,
                session,
                repository,
                palette,
                textColor,
                { showGroupMembers = false },
                { employee ->
                    showGroupMembers = false
                    // A null roomId makes the chat screen look up or open the DM room itself.
                    onOpenChat(EmployeeChatTarget.Direct(employee = employee, roomId = null))
                },
                {
                    showGroupMembers = false
                    // The third callback closes the dialog and also leaves this chat.
                    onBack()
                }
            )
        }
        if (showDealMembers && dealPreview != null) {
            EmployeeDealMembersDialog(
                dealPreview,
                employeeDirectory,
                session,
                repository,
                palette,
                textColor,
                { showDealMembers = false },
                { employee ->
                    showDealMembers = false
                    onOpenChat(EmployeeChatTarget.Direct(employee = employee, roomId = null))
                },
                {
                    showDealMembers = false
                    onBack()
                }
            )
        }
        if (showGroupProfile && groupPreview != null) {
            EmployeeGroupProfileDialog(
                groupPreview,
                repository,
                palette,
                textColor,
                { showGroupProfile = false }
            )
        }
        if (showStageOverlay && (dealPreview != null || newRequestPreview != null)) {
            // A deal's stage takes priority over a request's workflow stage. The overlay renders
            // only when both a stage and a case id exist.
            val stage = dealPreview?.stage ?: newRequestPreview?.workflowStage
            val stageCaseId = dealPreview?.caseId ?: newRequestPreview?.caseId
            if (stage != null && stageCaseId != null) {
                CaseStageOverlay(
                    stageCaseId,
                    stage,
                    dealPreview?.let { stageActionTitle(it) } ?: stage.title,
                    dealPreview,
                    session,
                    repository,
                    palette,
                    textColor,
                    onDealUpdated,
                    { showStageOverlay = false }
                )
            }
        }
        if (showPipeline && dealPreview != null) {
            DealPipelineDialog(
                dealPreview,
                session,
                repository,
                canManageAssigned || hasAssignManagerPermission,
                palette,
                textColor,
                onDealUpdated,
                onClientCaseAssigned,
                { showPipeline = false }
            )
        }
        if (showRenameDeal && dealPreview != null) {
            RenameDealDialog(
                dealPreview,
                repository,
                palette,
                textColor,
                onDealUpdated,
                { showRenameDeal = false }
            )
        }
        // The dialog stays open while an assignment is running and after a failure, so the error
        // can be shown next to it.
        pendingManagerConfirmation?.let { option ->
            if (newRequestPreview != null) {
                ManagerAssignmentConfirmationDialog(
                    newRequestPreview,
                    option,
                    assigningManager,
                    palette,
                    textColor,
                    {
                        // Dismissal is ignored while the assignment request is in flight.
                        if (!assigningManager) {
                            pendingManagerConfirmation = null
                        }
                    },
                    {
                        scope.launch {
                            assigningManager = true
                            managerError = null
                            runCatching { repository.assignClientCaseManager(newRequestPreview, option) }
                                .onSuccess {
                                    pendingManagerConfirmation = null
                                    onClientCaseAssigned()
                                }
                                .onFailure { managerError = it.message }
                            assigningManager = false
                        }
                    }
                )
            }
        }
        if (showOutcomeDialog && outcomeCaseId != null) {
            ClientCaseOutcomeDialog(
                outcomeLeadNumber,
                outcomeKind,
                hasAssignManagerPermission,
                outcomeSubmitting,
                outcomeError,
                palette,
                textColor,
                { outcome, reason, comment ->
                    scope.launch {
                        outcomeSubmitting = true
                        outcomeError = null
                        // On failure the outcome dialog stays open with the error. On success it
                        // closes and the caller is told the case is archived.
                        runCatching { repository.archiveClientCase(outcomeCaseId, outcome, reason, comment) }
                            .onSuccess {
                                showOutcomeDialog = false
                                onClientCaseArchived()
                            }
                            .onFailure { outcomeError = it.message }
                        outcomeSubmitting = false
                    }
                },
                {
                    // Cannot be closed while the archive request is running.
                    if (!outcomeSubmitting) {
                        showOutcomeDialog = false
                        outcomeError = null
                    }
                }
            )
        }
        if (showCaseCard && caseId != null) {
            val cardDeal = dealPreview ?: clientDealPreview
            val cardTitle = when {
                cardDeal != null -> "Карточка сделки"
                hasAssignManagerPermission -> {
                    "Карточка лида №${newRequestPreview?.leadNumber?.toString()?.padStart(6, '0')}"
                }
                else -> "Карточка заявки №${newRequestPreview?.leadNumber?.toString()?.padStart(6, '0')}"
            }
            // Falls back to the assigned manager's name, then to a waiting-for-assignment label
            // when no manager is set.
            val cardSubtitle = cardDeal?.dealName
                ?: newRequestPreview?.assignedManager?.fullName
                ?: "Ожидает распределения"
            ClientCaseCardDialog(
                cardTitle,
                cardSubtitle,
                caseId,
                session,
                repository,
                canManageAssigned || hasAssignManagerPermission,
                palette,
                textColor,
                cardDeal?.stage,
                onDealUpdated,
                onClientCaseAssigned,
                { showCaseCard = false }
            )
        }
    }
}
