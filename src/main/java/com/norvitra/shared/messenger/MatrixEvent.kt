package com.norvitra.shared.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A room event as the client-server API sends it; content keeps only the keys this app reads.
 */
@Serializable
data class MatrixEvent(
    @SerialName("event_id") val eventId: String,
    val type: String,
    val sender: String,
    @SerialName("origin_server_ts") val originServerTimestamp: Long,
    val content: MatrixEventContent = MatrixEventContent(),
    val redacts: String? = null,
    @SerialName("state_key") val stateKey: String? = null,
)

@Serializable
data class MatrixEventContent(
    val body: String? = null,
    val msgtype: String? = null,
    val url: String? = null,
    val filename: String? = null,
    val info: MatrixEventMediaInfo? = null,
    @SerialName("m.relates_to") val relatesTo: MatrixRelation? = null,
    val membership: String? = null,
    val name: String? = null,
    /** m.room.create: the room's type. */
    val type: String? = null,
    /** The employee directory's revision, announced in its space room. */
    val revision: Long? = null,
)

@Serializable
data class MatrixEventMediaInfo(
    val w: Int? = null,
    val h: Int? = null,
    val mimetype: String? = null,
    val size: Long? = null,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
)

@Serializable
data class MatrixRelation(
    @SerialName("rel_type") val relType: String? = null,
    @SerialName("event_id") val eventId: String? = null,
    val key: String? = null,
    @SerialName("m.in_reply_to") val inReplyTo: MatrixReplyTarget? = null,
)

@Serializable
data class MatrixReplyTarget(@SerialName("event_id") val eventId: String)

/**
 * One /messages page, newest first; end is null when no older events remain.
 */
@Serializable
data class MatrixMessagesPage(
    val chunk: List<MatrixEvent> = emptyList(),
    val end: String? = null,
)

/**
 * One room's new events from a /sync; limited means events were skipped before them.
 */
data class MatrixTimelineUpdate(
    val roomId: String,
    val events: List<MatrixEvent>,
    val limited: Boolean,
)

data class MatrixReactionEvent(
    val eventId: String,
    val targetEventId: String,
    val key: String,
    val sender: String,
)

/**
 * Where a user's read receipt stands in a room.
 */
data class MatrixReadReceiptPosition(
    val eventId: String,
    val timestamp: Long,
)
