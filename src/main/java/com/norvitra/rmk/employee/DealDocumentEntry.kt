/*
 * Holds a serializable deal document record, mapping snake_case JSON keys and deriving its current
 * version id from its version list.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * currentVersionId is null when versions is empty; if several entries share the highest version,
 * maxByOrNull returns the first one's versionId.
 */
@Serializable
data class DealDocumentEntry(
    @SerialName("document_id")   val documentId: String,
    @SerialName("document_type") val documentType: String,
    val title: String,
    @SerialName("created_at")    val createdAt: String,
    val versions: List<DealDocumentVersion>,
) {
    /** The newest version is the current one. */
    val currentVersionId: String?
        get() = versions.maxByOrNull { it.version }?.versionId
}
