/*
 * Holds one deal document version as a serializable record, mapping snake_case JSON keys to its
 * number, optional source version ids, creation time and files.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the nullable fields have defaults, so they may be absent from input, while the other keys
 * are required to decode.
 */
@Serializable
data class DealDocumentVersion(
    @SerialName("version_id") val versionId: String,
    @SerialName("version") val version: Int,
    @SerialName("document_number") val documentNumber: String? = null,
    @SerialName("source_document_version_id") val sourceDocumentVersionId: String? = null,
    @SerialName("source_template_version_id") val sourceTemplateVersionId: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("files") val files: List<DealDocumentFile>,
)
