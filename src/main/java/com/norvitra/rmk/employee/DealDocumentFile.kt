package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One file of a deal document version; ext is the extension without the dot.
 */
@Serializable
data class DealDocumentFile(
    @SerialName("file_id") val fileId: String,
    @SerialName("file_name") val fileName: String,
    @SerialName("content_type") val contentType: String,
    val ext: String,
    val size: Long,
    @SerialName("delivery_status") val deliveryStatus: String? = null,
)
