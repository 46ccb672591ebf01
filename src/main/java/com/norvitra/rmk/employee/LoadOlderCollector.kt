/*
 * Adapts loadOlder to a Boolean flow collector: it holds the room, paging, token, error, message,
 * reaction and event states plus the repository and session, and each emit passes all of them to
 * loadOlder. The emitted Boolean is never checked, so a false value triggers a load too.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

import com.norvitra.shared.messenger.MatrixEvent
import com.norvitra.shared.messenger.MatrixReactionEvent

import kotlinx.coroutines.flow.FlowCollector

// Loads older messages each time a value is emitted.
internal class LoadOlderCollector(
    private val roomIdState: MutableState<String?>,
    private val pagingState: MutableState<Boolean>,
    private val canPageState: MutableState<Boolean>,
    private val nextTokenState: MutableState<String?>,
    private val repository: EmployeeChatRepository,
    private val errorState: MutableState<String?>,
    private val messagesState: MutableState<List<ChatMessage>>,
    private val session: EmployeeSession,
    private val reactionEventsState: MutableState<List<MatrixReactionEvent>>,
    private val matrixEventsState: MutableState<List<MatrixEvent>>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Field names differ from parameter names: roomIdState feeds selectedRoomId, pagingState
        // feeds isLoadingOlder, canPageState feeds canLoadMore and nextTokenState feeds
        // paginationToken, so keep them paired when editing.
        loadOlder(
            selectedRoomId = roomIdState,
            isLoadingOlder = pagingState,
            canLoadMore = canPageState,
            paginationToken = nextTokenState,
            repository = repository,
            errorMessage = errorState,
            messages = messagesState,
            session = session,
            reactions = reactionEventsState,
            events = matrixEventsState,
        )
    }
}
