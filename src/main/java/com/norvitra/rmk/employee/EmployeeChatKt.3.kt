package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState
import com.norvitra.shared.messenger.MatrixEvent
import com.norvitra.shared.messenger.MatrixReactionEvent
import com.norvitra.shared.messenger.advanceMatrixBackPagination
import com.norvitra.shared.messenger.createMatrixOutboxEntry
import com.norvitra.shared.messenger.markMatrixSendFailed
import com.norvitra.shared.messenger.markMatrixSendSucceeded
import com.norvitra.shared.messenger.shouldContinueMatrixBackfill
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Pages back through the room history until no new messages with event ids arrive
// or the server reports no more pages.
internal suspend fun loadOlder(
    selectedRoomId: MutableState<String?>,
    isLoadingOlder: MutableState<Boolean>,
    canLoadMore: MutableState<Boolean>,
    paginationToken: MutableState<String?>,
    repository: EmployeeChatRepository,
    errorMessage: MutableState<String?>,
    messages: MutableState<List<ChatMessage>>,
    session: EmployeeSession,
    reactions: MutableState<List<MatrixReactionEvent>>,
    events: MutableState<List<MatrixEvent>>,
) {
    val room = activeRoom(selectedRoomId) ?: return
    // Returns when a load is already running or no pages remain, so repeated scroll triggers never
    // start overlapping requests.
    if (isLoadingOlder(isLoadingOlder) || !canLoadMore(canLoadMore)) return
    setLoadingOlder(isLoadingOlder, true)
    var token = paginationToken(paginationToken)
    while (token != null && canLoadMore(canLoadMore)) {
        val result = runCatching { repository.messages(room, token) }
        result.onFailure {
            setError(errorMessage, it.message ?: "Не удалось загрузить историю")
        }
        // Uses break rather than return so the loading flag below is still cleared after a
        // failure.
        if (result.isFailure) break
        // Counts only messages with event ids, so locally pending sends never look like newly
        // loaded history.
        val before =
            messages(messages)
                .count { it.eventId != null }
        val page = result.getOrThrow()
        mergeMatrixEvents(session, reactions, events, messages, page.chunk)
        val nextState =
            advanceMatrixBackPagination(token, page.end)
        setPaginationToken(paginationToken, nextState.token)
        setCanLoadMore(canLoadMore, nextState.canLoadMore)
        val after =
            messages(messages)
                .count { it.eventId != null }
        // The event-id counts before and after the merge decide whether another page is fetched in
        // the same call.
        if (!shouldContinueMatrixBackfill(before, after, nextState)) break
        token = nextState.token
    }
    // Reached after every break as well as after the loop ends normally.
    setLoadingOlder(isLoadingOlder, false)
}

private fun sendMessage(
    session: EmployeeSession,
    scope: CoroutineScope,
    draftText: MutableState<String>,
    selectedRoomId: MutableState<String?>,
    replyToMessage: MutableState<ChatReplyPreview?>,
    localCounter: MutableState<Long>,
    messages: MutableState<List<ChatMessage>>,
    listState: androidx.compose.foundation.lazy.LazyListState,
    repository: EmployeeChatRepository,
    errorMessage: MutableState<String?>,
    bodyOverride: String? = null,
) {
    val body = (bodyOverride ?: draftText(draftText)).trim()
    val room = activeRoom(selectedRoomId)
    if (room == null || body.isBlank()) return
    // The draft is cleared only for typed text; a body passed in leaves the draft untouched.
    if (bodyOverride == null) setDraftText(draftText, "")
    val reply = replyPreview(replyToMessage)
    // Cleared before sending so the next message is not also sent as a reply.
    setReplyPreview(replyToMessage, null)
    val now = currentEpochMilliseconds()
    val localNumber = localCounter(localCounter)
    // The counter keeps keys unique within one millisecond, so two sends at the same time get
    // suffixes 0 and 1.
    setLocalCounter(localCounter, localNumber + 1)
    // The message is shown at once under a local key, replaced by the event id once sent.
    val localKey = "local-$now-$localNumber"
    mergeMessages(
        messages,
        listOf(
            ChatMessage(
                key = localKey,
                eventId = null,
                senderUserId = session.userId,
                body = body,
                timestampMillis = now,
                outbound = true,
                outbox = createMatrixOutboxEntry(localKey, now),
                replyTo = reply,
            ),
        ),
    )
    scope.launch {
        listState.animateScrollToItem(0)
        runCatching { repository.send(room, body, localKey, reply?.eventId) }
            .onSuccess { eventId ->
                setMessages(
                    messages,
                    messages(messages).map { message ->
                        if (message.key == localKey) {
                            // Matched by the local key; if that entry is gone, the list is
                            // rewritten unchanged.
                            message.copy(
                                key = eventId,
                                eventId = eventId,
                                outbox = message.outbox?.markMatrixSendSucceeded(eventId),
                            )
                        } else {
                            message
                        }
                    },
                )
            }
            .onFailure { error ->
                setMessages(
                    messages,
                    messages(messages).map { message ->
                        if (message.key == localKey) {
                            // A failed message keeps its local key, so it stays in the list as
                            // unsent.
                            message.copy(outbox = message.outbox?.markMatrixSendFailed(error.message))
                        } else {
                            message
                        }
                    },
                )
                setError(errorMessage, error.message)
            }
    }
}
