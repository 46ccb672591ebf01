/*
 * Carries one integer count, read from and written to JSON under the key unassigned_count.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ContractorSummary(
    @SerialName("unassigned_count")
    val unassignedCount: Int,
)
