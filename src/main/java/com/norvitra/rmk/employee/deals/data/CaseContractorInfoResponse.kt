package com.norvitra.rmk.employee.deals.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Case contractor info response ─────────────────────────────────────

@Serializable
data class CaseContractorInfoResponse(
    @SerialName("lead_number") val leadNumber: Long = 0L,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("created_by") val createdBy: LeadCreatorInfo = LeadCreatorInfo(),
    @SerialName("lead_source") val leadSource: String? = null,
    @SerialName("equipment_request") val equipmentRequest: String? = null,
    @SerialName("client_type") val clientType: String? = null,
    @SerialName("client_source") val clientSource: String? = null,
    val notes: String = "",
    val contractor: CaseContractorInfo? = null,
)
