package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState
import com.norvitra.shared.messenger.MatrixEvent
import com.norvitra.shared.messenger.MatrixMessageMediaKind
import com.norvitra.shared.messenger.MatrixReactionEvent
import com.norvitra.shared.messenger.PreparedMatrixChatImage
import com.norvitra.shared.messenger.mergeDistinctMatrixEvents
import com.norvitra.shared.messenger.mergeMatrixReactionEvents
import com.norvitra.shared.messenger.mergeOrderedTimelineItems
import com.norvitra.shared.messenger.materializeMatrixMessages
import com.norvitra.shared.messenger.matrixEventIdentity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readText14(state: MutableState<String>): String = state.value

private fun readChatMessages17(state: MutableState<List<ChatMessage>>): List<ChatMessage> =
    state.value

private fun readMatrixEvents20(state: MutableState<List<MatrixEvent>>): List<MatrixEvent> = state.value

private fun readReactionEvents23(state: MutableState<List<MatrixReactionEvent>>): List<MatrixReactionEvent> =
    state.value

private fun readReplyPreview26(state: MutableState<ChatReplyPreview?>): ChatReplyPreview? = state.value

private fun readText29(state: MutableState<String>): String = state.value

private fun readFlag32(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag33(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag35(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag36(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag38(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag39(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText41(state: MutableState<String?>): String? = state.value

private fun readText44(state: MutableState<String>): String = state.value

private fun readLong47(state: MutableState<Long>): Long = state.value

private fun writeLong48(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readText50(state: MutableState<String>): String = state.value

private fun readFlag53(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag54(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag56(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag57(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag59(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag60(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPreparedImage62(state: MutableState<PreparedMatrixChatImage?>): PreparedMatrixChatImage? =
    state.value

private fun readText65(state: MutableState<String?>): String? = state.value

private fun readFlag68(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag69(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag71(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag72(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag74(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag75(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag77(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag78(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag80(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag81(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag83(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag84(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag86(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag87(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag89(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag90(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag92(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag93(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag95(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag96(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag98(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag99(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText101(state: MutableState<String?>): String? = state.value

private fun readContractorOptions104(state: MutableState<List<ContractorManagerOption>>): List<ContractorManagerOption> =
    state.value

private fun readContractorOption107(state: MutableState<ContractorManagerOption?>): ContractorManagerOption? =
    state.value

private fun readContractorOption110(state: MutableState<ContractorManagerOption?>): ContractorManagerOption? =
    state.value

private fun readFlag113(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag114(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag116(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag117(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag119(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag120(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText122(state: MutableState<String?>): String? = state.value

private fun onImagePicked126(
    scope: CoroutineScope,
    contactSyncInputVisible: MutableState<Boolean>,
    contactSyncData: MutableState<String?>,
    writingContacts: MutableState<Boolean>,
    writeContactsFailed: MutableState<Boolean>,
    writeContactsDone: MutableState<Boolean>,
    image: PickedImage,
) {
    // The input is hidden before the upload starts, so it cannot be resubmitted while the upload
    // runs.
    contactSyncInputVisible.value = false
    // The upload runs in the caller's scope. Cancelling that scope cancels it, and the status
    // flags passed in are then left as the upload last set them.
    scope.launch {
        uploadPickedImage(contactSyncData, writingContacts, image, writeContactsFailed, writeContactsDone)
    }
}

private fun closeChat(onClose: () -> Unit) {
    onClose()
}

private fun absorbRelationEvents(
    reactionEvents: MutableState<List<MatrixReactionEvent>>,
    incoming: List<MatrixEvent>,
) {
    reactionEvents.value = mergeMatrixReactionEvents(reactionEvents.value, incoming)
}

// Rebuilds the timeline from the Matrix events, keeping local messages that have no event id yet.
private fun mergeMatrixEvents(
    session: EmployeeSession,
    reactionEvents: MutableState<List<MatrixReactionEvent>>,
    matrixEvents: MutableState<List<MatrixEvent>>,
    messages: MutableState<List<ChatMessage>>,
    incoming: List<MatrixEvent>,
) {
    // Reactions are kept in their own state. The same incoming batch is also merged into the event
    // list below, so both views stay fed from one source.
    absorbRelationEvents(reactionEvents, incoming)
    // Events are deduplicated by event id, type, sender and origin timestamp together. A batch
    // that repeats already-held events therefore leaves the list unchanged instead of doubling the
    // timeline.
    matrixEvents.value = mergeDistinctMatrixEvents(matrixEvents.value, incoming) { event ->
        matrixEventIdentity(
            eventId = event.eventId,
            type = event.type,
            sender = event.sender,
            originServerTimestamp = event.originServerTimestamp,
        )
    }
    // Messages are materialized from the whole accumulated event list, not just this batch. A
    // reply can thus be built against an event that arrived in an earlier batch.
    val matrixMessages = materializeMatrixMessages(
        events = matrixEvents.value,
        mySenderId = session.userId,
    ).map {
        ChatMessage(
            key = it.key,
            eventId = it.eventId,
            senderId = it.sender,
            text = it.body,
            sentAtMillis = it.timestamp,
            mine = it.mine,
            image = it.media?.takeIf { media -> media.kind == MatrixMessageMediaKind.Image }?.let { media ->
                ChatImage(
                    mxcUri = media.mxcUri,
                    thumbnailMxcUri = media.thumbnailMxcUri,
                    width = media.width,
                    height = media.height,
                    fileName = media.fileName,
                    mimeType = media.mimeType ?: "image/jpeg",
                )
            },
            file = it.media?.takeIf { media -> media.kind == MatrixMessageMediaKind.File }?.let { media ->
                ChatFile(
                    mxcUri = media.mxcUri,
                    fileName = media.fileName,
                    mimeType = media.mimeType ?: "application/octet-stream",
                    sizeBytes = media.size,
                )
            },
            preview = it.reply?.let { reply ->
                ChatReplyPreview(
                    eventId = reply.eventId,
                    senderId = reply.sender,
                    text = reply.body,
                )
            },
        )
    }
    // Only local messages that have no event id yet carry over from the previous list. Everything
    // with an event id is rebuilt from matrixEvents, so an edit made directly to such a message in
    // this list is replaced on the next merge.
    messages.value = mergeOrderedTimelineItems(
        current = matrixMessages,
        incoming = messages.value.filter { it.eventId == null },
        keyOf = { it.eventId ?: it.key },
        sentAtMillis = ChatMessage::sentAtMillis,
    )
}

private fun mergeChatMessages(
    messages: MutableState<List<ChatMessage>>,
    incoming: List<ChatMessage>,
) {
    // Messages match on event id when present, otherwise on the local key. Incoming entries
    // replace or join the list, which the merge keeps ordered by sentAtMillis.
    messages.value = mergeOrderedTimelineItems(
        current = messages.value,
        incoming = incoming,
        keyOf = { it.eventId ?: it.key },
        sentAtMillis = ChatMessage::sentAtMillis,
    )
}
