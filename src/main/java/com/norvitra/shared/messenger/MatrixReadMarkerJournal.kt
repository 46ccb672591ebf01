package com.norvitra.shared.messenger

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.json.Json

/**
 * Read markers not yet sent to the homeserver (room id to event id), kept under the user they
 * belong to.
 */
@Serializable
private data class MatrixReadMarkerJournal(
    @SerialName("user_id") val userId: String,
    val markers: Map<String, String>,
)

fun encodeMatrixReadMarkerJournal(userId: String, markers: Map<String, String>): String =
    Json.encodeToString(MatrixReadMarkerJournal.serializer(), MatrixReadMarkerJournal(userId, markers))

/**
 * Empty for nothing stored, for another user's journal and for a damaged one.
 */
fun decodeMatrixReadMarkerJournal(encoded: String?, userId: String): Map<String, String> {
    if (encoded == null) return emptyMap()
    val journal = runCatching { Json.decodeFromString(MatrixReadMarkerJournal.serializer(), encoded) }.getOrNull()
    return journal?.takeIf { it.userId == userId }?.markers.orEmpty()
}
