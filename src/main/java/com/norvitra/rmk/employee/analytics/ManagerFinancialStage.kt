/*
 * Serializable stage record whose stage_id and feature_key serialized keys map to camelCase
 * properties, while other fields keep their own names.
 */
package com.norvitra.rmk.employee.analytics

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ManagerFinancialStage(
    @SerialName("stage_id") val stageId: String,
    val title: String,
    val color: String,
    val position: Int,
    @SerialName("feature_key") val featureKey: String,
)
