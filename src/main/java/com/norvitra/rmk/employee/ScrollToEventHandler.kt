/*
 * Scrolls the chat list to the message with a given event id, exposed as a (String) -> Unit
 * callback.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToEventHandler(
    private val scope: CoroutineScope,
    private val messages: MutableState<List<ChatMessage>>,
    private val listState: LazyListState,
) : (String) -> Unit {
    override fun invoke(eventId: String) {
        // Searching the reversed list gives the newest message index 0. With three messages, the
        // oldest gets index 2. An unknown id gives -1, so no scroll starts.
        val index = messages.value.asReversed().indexOfFirst { it.eventId == eventId }
        if (index >= 0) scope.launch { ScrollToNextMessage(listState, index)() }
    }
}
