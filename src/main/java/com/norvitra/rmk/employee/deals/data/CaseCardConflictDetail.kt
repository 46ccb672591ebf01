/*
 * Serializable detail of a case card conflict; every field has a default, so JSON lacking any key
 * still decodes, with text empty and manager null.
 */
package com.norvitra.rmk.employee.deals.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CaseCardConflictDetail(
    val message: String = "",
    @SerialName("assigned_manager") val assignedManager: CaseContractorManagerInfo? = null,
    @SerialName("contractor_inn") val contractorInn: String = "",
    @SerialName("legal_name") val legalName: String = "",
)
