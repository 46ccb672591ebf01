/*
 * Holds the serialized reply returned after uploading a leasing contract.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LeasingContractUploadResponse(
    @SerialName("document_id") val documentId: String,
    val version: Int,
    @SerialName("file_name") val fileName: String,
    @SerialName("matrix_event_id") val matrixEventId: String? = null,
)
