/*
 * Represents one client-case deal for serialization, mapping snake_case keys to properties and
 * flattening the current stage into its own fields.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input lacking pipeline or commercial_proposal decodes to an empty list or null; any other
 * missing key fails decoding.
 */
@Serializable
data class EmployeeClientCaseDeal(
    @SerialName("deal_id") val dealId: String,
    val name: String,
    @SerialName("employee_room_id") val employeeRoomId: String,
    @SerialName("stage_id") val stageId: String,
    @SerialName("stage_feature_key") val stageFeatureKey: String,
    @SerialName("stage_title") val stageTitle: String,
    @SerialName("stage_color") val stageColor: String,
    @SerialName("stage_position") val stagePosition: Int,
    val pipeline: List<EmployeeDealStage> = emptyList(),
    @SerialName("commercial_proposal") val commercialProposal: EmployeeCommercialProposalSummary? = null,
)
