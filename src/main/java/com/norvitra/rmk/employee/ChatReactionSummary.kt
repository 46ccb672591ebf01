/*
 * Pairs a reaction key with its count and a flag for one's own reaction.
 */
package com.norvitra.rmk.employee

internal data class ChatReactionSummary(
    val key: String,
    val count: Int,
    val reactedByMe: Boolean,
)
