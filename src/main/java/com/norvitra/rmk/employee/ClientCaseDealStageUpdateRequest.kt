/*
 * Serializable request body carrying a single stage ID, written as JSON key stage_id.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ClientCaseDealStageUpdateRequest(
    @SerialName("stage_id") val stageId: String,
)
