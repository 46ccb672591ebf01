/*
 * Same as CloseChatAction: invoking it passes onBack to closeChat.
 */
package com.norvitra.rmk.employee

internal class CloseChatAlternateAction(
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        closeChat(onBack)
    }
}
