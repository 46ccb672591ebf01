/*
 * Carries the event id, sender and body shown for a quoted reply.
 */
package com.norvitra.rmk.employee

internal data class ChatReplyPreview(
    val eventId: String,
    val sender: String,
    val body: String,
)
