/*
 * Serializable request body that sends a single contractor INN under the JSON key contractor_inn.
 */
package com.norvitra.rmk.employee.deals.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CaseContractorAssignmentRequest(
    @SerialName("contractor_inn") val contractorInn: String
)
