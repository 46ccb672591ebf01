/*
 * Renders one row of the employee chat list: a message bubble, with a date separator above it when
 * the message starts a new day. The class holds the shared chat state, and Compose calls Item once
 * per index. Position index + 1 in newestFirst is read as the message just older than
 * items[index], so both lists are expected to share one order. Each row resolves its quoted reply
 * against the loaded messages and picks a display name for the reply's sender. It also summarises
 * the reactions and read count for the row. It then builds remembered reply, scroll and reaction
 * handlers that write back into the shared MutableState fields.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.norvitra.shared.messenger.MatrixReactionEvent
import kotlinx.coroutines.CoroutineScope

/**
 * Most fields are MutableState holders owned by the screen, so handlers built here change the
 * screen's state directly rather than copies.
 */
internal class EmployeeChatItemContent(
    private val items: List<ChatMessage>,
    private val newestFirst: List<ChatMessage>,
    private val palette: ThemePalette,
    private val textColor: Color,
    private val employeeNameByMatrixId: Map<String, String>,
    private val session: EmployeeSession,
    private val readCounts: Map<String, Int>,
    private val repository: EmployeeChatRepository,
    private val replyDraft: MutableState<ChatReplyPreview?>,
    private val showEmojiPicker: MutableState<Boolean>,
    private val showKeyboardInput: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val keyboardController: SoftwareKeyboardController?,
    private val messages: MutableState<List<ChatMessage>>,
    private val listState: LazyListState,
    private val roomId: MutableState<String?>,
    private val reactionEvents: MutableState<List<MatrixReactionEvent>>,
    private val sendSequence: MutableState<Long>,
    private val error: MutableState<String?>,
    private val inputFocusRequester: FocusRequester,
) {
    @Composable
    fun Item(itemScope: LazyItemScope, index: Int) {
        // Indexing throws for an index outside items; the lazy list supplies only valid indices.
        val message = items[index]
        // A date separator precedes the message unless the next older one is from the same day.
        val olderMessage = newestFirst.getOrNull(index + 1)
        // The last, oldest message has no older neighbour, so it always gets a separator.
        val startsDay = olderMessage == null || !matrixMessagesShareDay(message.timestamp, olderMessage.timestamp)
        // If the quoted event is loaded, its current sender and preview text replace the stored
        // ones. Otherwise the stored reply is used unchanged.
        val replyTarget = message.replyTo
            ?.let { reply ->
                messages.value
                    .firstOrNull { item -> item.eventId == reply.eventId }
                    ?.let { target ->
                        reply.copy(sender = target.sender, body = previewText(target))
                    } ?: reply
            }
        // Replies to the signed-in employee use the profile name. Other senders not found in the
        // map give null.
        val replySenderName = replyTarget?.sender?.let { sender ->
            if (sender == session.userId) {
                session.profile.fullName
            } else {
                employeeNameByMatrixId[sender]
            }
        }
        val reactions = reactionEvents.value.summariesFor(
            targetEventId = message.eventId,
            currentEmployeeId = session.userId,
        )
        // A message with no eventId, or one missing from readCounts, shows a count of 0.
        val readByCount = message.eventId?.let { readCounts[it] } ?: 0
        // The action is rebuilt only when a listed key changes. inputFocusRequester is not a key,
        // so a new requester alone keeps the old action.
        val replyAction = remember(
            replyDraft,
            showEmojiPicker,
            showKeyboardInput,
            scope,
            keyboardController,
            message,
        ) {
            StartReplyAction(
                message = message,
                scope = scope,
                replyDraftState = replyDraft,
                showEmojiPickerState = showEmojiPicker,
                showKeyboardInputState = showKeyboardInput,
                keyboardController = keyboardController,
                inputFocusRequester = inputFocusRequester,
            )
        }
        // Not keyed on message, so rows reuse a handler for the same messages, scope and list
        // state.
        val scrollAction = remember(messages, scope, listState) {
            ScrollToEventHandler(scope, messages, listState)
        }
        val reactionAction = remember(
            roomId,
            reactionEvents,
            session,
            sendSequence,
            scope,
            repository,
            error,
            message,
        ) {
            // Keyed on message as well, so each row's toggle targets its own event.
            ReactionToggleHandler(
                message = message,
                scope = scope,
                session = session,
                roomId = roomId,
                reactionEvents = reactionEvents,
                sendSequence = sendSequence,
                repository = repository,
                error = error,
            )
        }
        // One Column keeps the separator above the bubble: the reversed list reverses an item's
        // own children otherwise.
        Column {
            if (startsDay) MessageDateSeparator(message.timestamp, palette, textColor)
            MessageBubble(
                message = message,
                senderName = employeeNameByMatrixId[message.sender],
                replyTarget = replyTarget,
                replySenderName = replySenderName,
                reactions = reactions,
                readByCount = readByCount,
                repository = repository,
                palette = palette,
                textColor = textColor,
                replyAction = replyAction,
                scrollAction = scrollAction,
                reactionAction = reactionAction,
            )
        }
    }
}
