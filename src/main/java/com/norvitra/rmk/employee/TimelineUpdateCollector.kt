/*
 * Applies each timeline update to the shared chat states and keeps the list following new
 * messages. A limited update first refetches the room's latest page, which resets back-pagination,
 * and those events are merged together with the update's own. The list then scrolls to item 0 when
 * the newest message changed and either is the user's own or item 0 is near.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.norvitra.shared.messenger.MatrixEvent
import com.norvitra.shared.messenger.MatrixReactionEvent
import com.norvitra.shared.messenger.MatrixTimelineUpdate
import com.norvitra.shared.messenger.initialMatrixBackPagination

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

internal class TimelineUpdateCollector(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val messagesState: MutableState<List<ChatMessage>>,
    private val repository: EmployeeChatRepository,
    private val activeRoom: String,
    private val nextTokenState: MutableState<String?>,
    private val canPageState: MutableState<Boolean>,
    private val session: EmployeeSession,
    private val reactionEventsState: MutableState<List<MatrixReactionEvent>>,
    private val matrixEventsState: MutableState<List<MatrixEvent>>,
) : FlowCollector<MatrixTimelineUpdate> {
    override suspend fun emit(value: MatrixTimelineUpdate) {
        // Captured before merging, so a changed newest event id shows that something newer
        // arrived.
        val previousNewestEventId = messagesState.value.lastOrNull()?.eventId
        val syncEvents = if (!value.limited) {
            emptyList()
        } else {
            // A failed fetch yields no extra events and leaves the pagination states as they were,
            // and the update's own events are still merged.
            runCatching { repository.messages(activeRoom) }
                .onSuccess { page ->
                    val pagination = initialMatrixBackPagination(page.end)
                    nextTokenState.value = pagination.token
                    canPageState.value = pagination.canLoadMore
                }
                .getOrNull()
                ?.chunk
                .orEmpty()
        }
        val received = syncEvents + value.events
        mergeMatrixEvents(session, reactionEventsState, matrixEventsState, messagesState, received)
        val newestInsertedMessage = messagesState.value.lastOrNull()
        if (received.isNotEmpty() && newestInsertedMessage?.eventId != null) {
            // Example: the newest was A and is now B, so this is true; if the last message is
            // still A, no scroll happens even though events arrived.
            val newestEventChanged = newestInsertedMessage.eventId != previousNewestEventId
            // A first visible index of 0, 1 or 2 counts as near item 0.
            val ownMessageOrNearNewest = newestInsertedMessage.mine ||
                listState.firstVisibleItemIndex < 3
            if (newestEventChanged && ownMessageOrNearNewest) {
                // Far away from the newest item: jump instead of animating. The scroll runs on
                // its own, so one interrupted by the user can't end the collection.
                scope.launch {
                    if (listState.firstVisibleItemIndex > 10) listState.scrollToItem(0)
                    else listState.animateScrollToItem(0)
                }
            }
        }
    }
}
