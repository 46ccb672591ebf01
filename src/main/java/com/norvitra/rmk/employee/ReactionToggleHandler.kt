/*
 * Wraps toggleReaction as a (String) -> Unit callback bound to one message, so the caller supplies
 * only the emoji.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState
import com.norvitra.shared.messenger.MatrixReactionEvent
import kotlinx.coroutines.CoroutineScope

internal class ReactionToggleHandler(
    private val message: ChatMessage,
    private val scope: CoroutineScope,
    private val session: EmployeeSession,
    private val roomId: MutableState<String?>,
    private val reactionEvents: MutableState<List<MatrixReactionEvent>>,
    private val sendSequence: MutableState<Long>,
    private val repository: EmployeeChatRepository,
    private val error: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        // Each call passes the captured scope, session, room id, reaction list, send counter,
        // repository and error state through unchanged.
        toggleReaction(scope, session, roomId, reactionEvents, sendSequence, repository, error, message, emoji)
    }
}
