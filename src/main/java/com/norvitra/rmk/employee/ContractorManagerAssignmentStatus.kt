/*
 * Two-state status that serializes as the lowercase strings "assigned" and "unassigned".
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ContractorManagerAssignmentStatus {
    @SerialName("assigned")
    Assigned,

    @SerialName("unassigned")
    Unassigned,
}
