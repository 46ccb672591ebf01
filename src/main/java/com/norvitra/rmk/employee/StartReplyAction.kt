/*
 * Binds one chat message at construction and, when invoked, passes it to startReply with the
 * coroutine scope, reply draft, emoji picker and keyboard states, keyboard controller and focus
 * requester.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

import kotlinx.coroutines.CoroutineScope

internal class StartReplyAction(
    private val message: ChatMessage,
    private val scope: CoroutineScope,
    private val replyDraftState: MutableState<ChatReplyPreview?>,
    private val showEmojiPickerState: MutableState<Boolean>,
    private val showKeyboardInputState: MutableState<Boolean>,
    private val keyboardController: SoftwareKeyboardController?,
    private val inputFocusRequester: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        // The nullable keyboardController is forwarded unchanged, while states are renamed, such
        // as replyDraftState to replyPreviewState and showKeyboardInputState to keyboardOpenState.
        startReply(
            scope = scope,
            replyPreviewState = replyDraftState,
            emojiPickerState = showEmojiPickerState,
            keyboardOpenState = showKeyboardInputState,
            keyboardController = keyboardController,
            composerFocusRequester = inputFocusRequester,
            message = message,
        )
    }
}
