package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.norvitra.shared.messenger.MatrixReactionEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// This file holds part of the functions that drive the employee chat screen:
// starting a reply to a message, and adding or removing a reaction with optimistic
// local updates.
private fun startReply(
    scope: CoroutineScope,
    replyPreviewState: MutableState<ChatReplyPreview?>,
    emojiPickerState: MutableState<Boolean>,
    keyboardOpenState: MutableState<Boolean>,
    keyboardController: SoftwareKeyboardController?,
    composerFocusRequester: FocusRequester,
    message: ChatMessage
) {
    // Messages without an event ID cannot be replied to, so nothing changes.
    val eventId = message.eventId ?: return
    replyPreviewState.value = ChatReplyPreview(
        eventId = eventId,
        sender = message.sender,
        preview = previewText(message)
    )
    emojiPickerState.value = false
    keyboardOpenState.value = true
    scope.launch {
        delay(50)
        // runCatching keeps a failed focus request, such as an unattached requester, from skipping
        // the keyboard show.
        runCatching { composerFocusRequester.requestFocus() }
        keyboardController?.show()
    }
}

private fun toggleReaction(
    scope: CoroutineScope,
    session: EmployeeSession,
    activeRoomState: MutableState<String?>,
    reactionEventsState: MutableState<List<MatrixReactionEvent>>,
    transactionCounterState: MutableState<Long>,
    repository: EmployeeChatRepository,
    errorState: MutableState<String?>,
    message: ChatMessage,
    key: String
) {
    // A reaction needs both a room and a target event, so otherwise nothing changes.
    val roomId = activeRoomState.value ?: return
    val sourceEventId = message.eventId ?: return
    val existing = reactionEventsState.value.firstOrNull {
        it.targetEventId == sourceEventId && it.key == key && it.sender == session.userId
    }
    // The counter is post-incremented, so two taps within the same millisecond still get distinct
    // transaction IDs.
    val transactionId = "reaction-${currentEpochMilliseconds()}-${transactionCounterState.value++}"

    if (existing != null) {
        // Optimistic removal happens before the server call. On failure the reaction is added
        // back, and distinctBy keeps it from appearing twice if it has already come back.
        reactionEventsState.value = reactionEventsState.value.filterNot { it.eventId == existing.eventId }
        scope.launch {
            runCatching {
                repository.redactReaction(roomId, existing.eventId, transactionId)
            }.onFailure { throwable ->
                reactionEventsState.value = (reactionEventsState.value + existing).distinctBy { it.eventId }
                errorState.value = throwable.message ?: "Не удалось убрать реакцию"
            }
        }
    } else {
        // The "local-" event ID marks this as a placeholder. On success it is swapped for the
        // server ID, and on failure it is dropped.
        val localReaction = MatrixReactionEvent(
            eventId = "local-$transactionId",
            targetEventId = sourceEventId,
            key = key,
            sender = session.userId
        )
        reactionEventsState.value = reactionEventsState.value + localReaction
        scope.launch {
            runCatching {
                repository.sendReaction(roomId, sourceEventId, key, transactionId)
            }.onSuccess { serverEventId ->
                reactionEventsState.value = reactionEventsState.value
                    .filterNot { it.eventId == localReaction.eventId }
                    .plus(localReaction.copy(eventId = serverEventId))
                    .distinctBy { it.eventId }
            }.onFailure { throwable ->
                reactionEventsState.value = reactionEventsState.value.filterNot {
                    it.eventId == localReaction.eventId
                }
                errorState.value = throwable.message ?: "Не удалось поставить реакцию"
            }
        }
    }
}
