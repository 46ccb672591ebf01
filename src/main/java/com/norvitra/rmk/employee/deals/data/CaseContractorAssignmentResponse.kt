/*
 * Serializable response to a case contractor assignment, where case_id is the only field the JSON
 * must contain.
 */
package com.norvitra.rmk.employee.deals.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If lead_number, kind or assigned_manager is missing from the JSON, it decodes to 0, an empty
 * string or null.
 */
@Serializable
data class CaseContractorAssignmentResponse(
    @SerialName("case_id") val caseId: String,
    @SerialName("lead_number") val leadNumber: Long = 0,
    val kind: String = "",
    @SerialName("assigned_manager") val assignedManager: CaseContractorManagerInfo? = null
)
