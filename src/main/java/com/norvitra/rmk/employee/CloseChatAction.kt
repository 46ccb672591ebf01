/*
 * Callable wrapper that hands its stored onBack callback to closeChat.
 */
package com.norvitra.rmk.employee

internal class CloseChatAction(
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        closeChat(onBack)
    }
}
