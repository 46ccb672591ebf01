/*
 * Names a lead's creator; missing fields decode to empty strings instead of failing.
 */
package com.norvitra.rmk.employee.deals.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LeadCreatorInfo(
    val kind: String = "",
    @SerialName("full_name") val fullName: String = "",
)
