/*
 * Models one chat message, with optional attachments, a reply preview and an outbox entry.
 */
package com.norvitra.rmk.employee

import com.norvitra.shared.messenger.MatrixMessageDelivery
import com.norvitra.shared.messenger.MatrixOutboxEntry

internal data class ChatMessage(
    val key: String,
    val eventId: String?,
    val sender: String,
    val body: String,
    val timestamp: Long,
    val mine: Boolean,
    val outbox: MatrixOutboxEntry? = null,
    val image: ChatImage? = null,
    val file: ChatFile? = null,
    val replyTo: ChatReplyPreview? = null,
) {
    /**
     * A message with no outbox entry reports Sent; otherwise the outbox entry's own delivery state
     * is returned.
     */
    val delivery: MatrixMessageDelivery
        get() = outbox?.delivery ?: MatrixMessageDelivery.Sent
}
