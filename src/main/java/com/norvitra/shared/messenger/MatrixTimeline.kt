package com.norvitra.shared.messenger

/**
 * The rules that turn raw room events into a timeline: merging batches, reactions, replies,
 * back-pagination and the local outbox.
 */
fun matrixEventIdentity(eventId: String, type: String, sender: String, originServerTimestamp: Long): String =
    "$eventId|$type|$sender|$originServerTimestamp"

/**
 * The union of both lists without repeats (the first copy stays), ordered by server time.
 */
fun mergeDistinctMatrixEvents(
    current: List<MatrixEvent>,
    incoming: List<MatrixEvent>,
    identity: (MatrixEvent) -> Any,
): List<MatrixEvent> = (current + incoming).distinctBy(identity).sortedBy { it.originServerTimestamp }

/**
 * Adds the annotations of the batch, once each, and drops those that the batch redacts.
 */
fun mergeMatrixReactionEvents(
    current: List<MatrixReactionEvent>,
    incoming: List<MatrixEvent>,
): List<MatrixReactionEvent> {
    val added = incoming.mapNotNull { event ->
        val relation = event.content.relatesTo
        if (event.type != "m.reaction" || relation?.relType != "m.annotation") return@mapNotNull null
        MatrixReactionEvent(event.eventId, relation.eventId ?: return@mapNotNull null, relation.key ?: return@mapNotNull null, event.sender)
    }
    val redacted = incoming.filter { it.type == "m.room.redaction" }.mapNotNull { it.redacts }.toSet()
    return (current + added).distinctBy { it.eventId }.filterNot { it.eventId in redacted }
}

enum class MatrixMessageMediaKind { Image, File }

data class MatrixMessageMedia(
    val kind: MatrixMessageMediaKind,
    val mxcUri: String,
    val thumbnailMxcUri: String?,
    val width: Int?,
    val height: Int?,
    val fileName: String,
    val mimeType: String?,
    val size: Long?,
)

data class MatrixMessageReply(val eventId: String, val sender: String, val body: String)

data class MatrixMessage(
    val key: String,
    val eventId: String?,
    val sender: String,
    val body: String,
    val timestamp: Long,
    val mine: Boolean,
    val media: MatrixMessageMedia?,
    val reply: MatrixMessageReply?,
)

/**
 * The displayable messages of the events, oldest first: redacted ones are left out, and a reply
 * names its target when the target is among the events.
 */
fun materializeMatrixMessages(events: List<MatrixEvent>, mySenderId: String): List<MatrixMessage> {
    val redacted = events.filter { it.type == "m.room.redaction" }.mapNotNull { it.redacts }.toSet()
    val messages = events.filter { it.type == "m.room.message" && it.eventId !in redacted && it.content.msgtype != null }
    val byId = messages.associateBy { it.eventId }
    return messages.sortedBy { it.originServerTimestamp }.map { event ->
        val content = event.content
        val kind = when (content.msgtype) {
            "m.image" -> MatrixMessageMediaKind.Image
            "m.file" -> MatrixMessageMediaKind.File
            else -> null
        }
        MatrixMessage(
            key = event.eventId,
            eventId = event.eventId,
            sender = event.sender,
            body = content.body.orEmpty(),
            timestamp = event.originServerTimestamp,
            mine = event.sender == mySenderId,
            media = if (kind != null && content.url != null) MatrixMessageMedia(
                kind = kind,
                mxcUri = content.url,
                thumbnailMxcUri = content.info?.thumbnailUrl,
                width = content.info?.w,
                height = content.info?.h,
                fileName = content.filename ?: content.body.orEmpty(),
                mimeType = content.info?.mimetype,
                size = content.info?.size,
            ) else null,
            reply = content.relatesTo?.inReplyTo?.eventId?.let(byId::get)?.let {
                MatrixMessageReply(it.eventId, it.sender, it.content.body.orEmpty())
            },
        )
    }
}

/**
 * Upserts incoming items by key (an incoming item replaces the held one) and orders by time.
 */
fun <T> mergeOrderedTimelineItems(
    current: List<T>,
    incoming: List<T>,
    keyOf: (T) -> String,
    sentAtMillis: (T) -> Long,
): List<T> {
    val incomingKeys = incoming.map(keyOf).toSet()
    return (current.filterNot { keyOf(it) in incomingKeys } + incoming.distinctBy(keyOf)).sortedBy(sentAtMillis)
}

data class MatrixBackPagination(val token: String?, val canLoadMore: Boolean)

fun initialMatrixBackPagination(end: String?): MatrixBackPagination = MatrixBackPagination(end, end != null)

/**
 * The server's end token goes on; no token, or the same one again, means the start of the room.
 */
fun advanceMatrixBackPagination(token: String, end: String?): MatrixBackPagination =
    if (end == null || end == token) MatrixBackPagination(null, false) else MatrixBackPagination(end, true)

/**
 * Another page is fetched at once only while a page brought no new message and more remain.
 */
fun shouldContinueMatrixBackfill(before: Int, after: Int, state: MatrixBackPagination): Boolean =
    after <= before && state.canLoadMore && state.token != null

enum class MatrixMessageDelivery { Sending, Sent, Failed }

data class MatrixOutboxEntry(
    val localKey: String,
    val createdAt: Long,
    val delivery: MatrixMessageDelivery,
    val eventId: String? = null,
    val error: String? = null,
)

fun createMatrixOutboxEntry(localKey: String, createdAt: Long): MatrixOutboxEntry =
    MatrixOutboxEntry(localKey, createdAt, MatrixMessageDelivery.Sending)

fun MatrixOutboxEntry.markMatrixSendSucceeded(eventId: String): MatrixOutboxEntry =
    copy(delivery = MatrixMessageDelivery.Sent, eventId = eventId, error = null)

fun MatrixOutboxEntry.markMatrixSendFailed(message: String?): MatrixOutboxEntry =
    copy(delivery = MatrixMessageDelivery.Failed, error = message)
