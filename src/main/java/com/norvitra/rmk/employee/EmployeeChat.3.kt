package com.norvitra.rmk.employee

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvitra.shared.messenger.MatrixReadReceiptPosition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun LazyListScope.addChatItems(
    session: EmployeeSession,
    messagesState: MutableState<List<ChatMessage>>,
    readReceiptsByRoom: State<Map<String, Map<String, MatrixReadReceiptPosition>>>,
    roomIdState: MutableState<String>,
    palette: ThemePalette,
    accentColor: Color,
    labels: Map<String, String>,
    repository: EmployeeChatRepository,
    inputState: MutableState<String>,
    errorState: MutableState<String?>,
    noticeState: MutableState<String?>,
    scope: CoroutineScope,
    keyboard: SoftwareKeyboardController?,
    listState: LazyListState,
    callErrorState: MutableState<String?>,
    replyToState: MutableState<ChatMessage?>,
    selectedMessageState: MutableState<ChatMessage?>,
    composerFocus: FocusRequester,
    loadingState: MutableState<Boolean>
) {
    // This spacer is item 0, so animateScrollToItem(0) in scrollToLatest and onEmojiSent lands
    // before the newest message, gap included.
    item {
        Spacer(Modifier.height(4.dp))
    }
    // The list is stored oldest first and shown newest first, so index + 1 is the next older
    // message. asReversed gives a view rather than a copy.
    val messages = messagesState.value.asReversed()
    // Messages without an eventId are left out here, so their bubbles get a null readCount.
    val eventIds = messagesState.value.mapNotNull { it.eventId }
    // Read receipts of the other room members, counted per event of the selected room
    val receipts = readReceiptsByRoom.value[roomIdState.value] ?: emptyMap()
    val readCounts = matrixReadCounts(eventIds, receipts, session.userId)
    // Keys must be unique across the list, or Compose throws at runtime. A duplicated item.key
    // would crash the chat.
    itemsIndexed(
        messages,
        key = { _, item -> item.key }
    ) { index, message ->
        MessageBubble(
            message = message,
            olderMessage = messages.getOrNull(index + 1),
            palette = palette,
            accentColor = accentColor,
            labels = labels,
            session = session,
            readCount = message.eventId?.let { readCounts[it] },
            repository = repository,
            inputState = inputState,
            errorState = errorState,
            noticeState = noticeState,
            scope = scope,
            keyboard = keyboard,
            messagesState = messagesState,
            listState = listState,
            roomIdState = roomIdState,
            callErrorState = callErrorState,
            replyToState = replyToState,
            selectedMessageState = selectedMessageState,
            composerFocus = composerFocus
        )
    }
    // Spinner at the end of the list while older messages are loading
    if (loadingState.value) {
        item {
            Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = palette.roomsHeader,
                    strokeWidth = 2.dp
                )
            }
        }
    }
}

/**
 * Index 0 is the leading spacer, which sits next to the newest message.
 */
private fun scrollToLatest(scope: CoroutineScope, listState: LazyListState) {
    scope.launch {
        listState.animateScrollToItem(0)
    }
}

private fun onEmojiSent(
    scope: CoroutineScope,
    session: EmployeeSession,
    messagesState: MutableState<List<ChatMessage>>,
    inputState: MutableState<String>,
    roomIdState: MutableState<String>,
    errorState: MutableState<String?>,
    sendingState: MutableState<Boolean>,
    listState: LazyListState,
    repository: EmployeeChatRepository,
    loadingState: MutableState<Boolean>,
    emoji: String
) {
    // The scroll is launched whatever sendMessage does. It does not wait for the send to finish or
    // succeed.
    sendMessage(session, scope, messagesState, inputState, roomIdState, errorState, sendingState, listState, repository, loadingState, emoji)
    scope.launch { listState.animateScrollToItem(0) }
}

private fun onPressStart(speechCoordinator: SpeechCoordinator, palette: ThemePalette, localeTag: String) {
    speechCoordinator.pressStart(palette.tapBorder, localeTag)
}

private fun onPressEnd(
    speechCoordinator: SpeechCoordinator,
    session: EmployeeSession,
    scope: CoroutineScope,
    messagesState: MutableState<List<ChatMessage>>,
    inputState: MutableState<String>,
    roomIdState: MutableState<String>,
    errorState: MutableState<String?>,
    sendingState: MutableState<Boolean>,
    listState: LazyListState,
    repository: EmployeeChatRepository,
    loadingState: MutableState<Boolean>
) {
    // Nothing is sent unless pressEnd invokes the callback with recognized text.
    speechCoordinator.pressEnd { recognized ->
        sendMessage(session, scope, messagesState, inputState, roomIdState, errorState, sendingState, listState, repository, loadingState, recognized)
    }
}

/**
 * The picker is closed before the target opens, so it is already marked closed when onOpenTarget
 * runs.
 */
private fun onDirectPick(onOpenTarget: (EmployeeChatTarget) -> Unit, pickerOpenState: MutableState<Boolean>, employee: EmployeeDirectoryEntry) {
    pickerOpenState.value = false
    onOpenTarget(EmployeeChatTarget.Direct(employee, null))
}

private fun onDismiss(onDismissed: () -> Unit, pickerOpenState: MutableState<Boolean>) {
    pickerOpenState.value = false
    onDismissed()
}

private fun onDirectPickAlt(onOpenTarget: (EmployeeChatTarget) -> Unit, newChatOpenState: MutableState<Boolean>, employee: EmployeeDirectoryEntry) {
    newChatOpenState.value = false
    onOpenTarget(EmployeeChatTarget.Direct(employee, null))
}

private fun onDismissAlt(onDismissed: () -> Unit, newChatOpenState: MutableState<Boolean>) {
    newChatOpenState.value = false
    onDismissed()
}

private fun onStartCall(
    scope: CoroutineScope,
    callBusyState: MutableState<Boolean>,
    callErrorState: MutableState<String?>,
    repository: EmployeeChatRepository,
    preview: EmployeeClientCasePreview,
    option: ContractorManagerOption,
    onStarted: () -> Unit,
    callNoticeState: MutableState<String?>
) {
    // The busy flag is set synchronously, before the coroutine starts. A second tap in the same
    // frame therefore starts no second call. startCall receives the flag and is the only place
    // here that can clear it.
    if (!callBusyState.value) {
        callBusyState.value = true
        callErrorState.value = null
        scope.launch {
            repository.startCall(preview, option, onStarted, callBusyState, callNoticeState, callErrorState)
        }
    }
}

private fun onCallOutcome(
    scope: CoroutineScope,
    workingState: MutableState<Boolean>,
    outcomeErrorState: MutableState<String?>,
    repository: EmployeeChatRepository,
    caseId: String,
    onReported: () -> Unit,
    outcomeNoticeState: MutableState<String?>,
    outcomeKind: String,
    reason: String,
    comment: String?
) {
    // This works like onStartCall: workingState blocks repeat reports until reportOutcome clears
    // it. An earlier error is wiped before each attempt.
    if (!workingState.value) {
        workingState.value = true
        outcomeErrorState.value = null
        scope.launch {
            repository.reportOutcome(caseId, outcomeKind, reason, comment, onReported, workingState, outcomeNoticeState, outcomeErrorState)
        }
    }
}

@Composable
fun PreviewStageHeading(
    title: String,
    stageColor: Color,
    palette: ThemePalette,
    textColor: Color,
    unreadCount: Long = 0L,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = stageColor.copy(alpha = if (palette.darkText) 0.78f else 0.46f).compositeOver(palette.background)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = textColor,
                style = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 7.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Zero and negative counts show no number and no spacer.
            if (unreadCount > 0L) {
                Spacer(Modifier.width(6.dp))
                Text(
                    text = unreadCount.toString(),
                    color = textColor,
                    style = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 7.sp),
                    maxLines = 1
                )
            }
        }
    }
}
