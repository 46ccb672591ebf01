/*
 * Serializable response that pairs two case previews, mapped from the source_case and
 * supplemental_case JSON keys.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupplementalDealCreateResponse(
    @SerialName("source_case")
    val sourceCase: EmployeeClientCasePreview,
    @SerialName("supplemental_case")
    val supplementalCase: EmployeeClientCasePreview,
)
