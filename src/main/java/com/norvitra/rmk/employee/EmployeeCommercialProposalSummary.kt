/*
 * Carries a proposal's ID, number and optional submission details, mapping snake_case serialized
 * keys to Kotlin properties.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both submission fields default to null, so input lacking them still decodes.
 */
@Serializable
data class EmployeeCommercialProposalSummary(
    @SerialName("proposal_id") val proposalId: String,
    @SerialName("proposal_number") val proposalNumber: String,
    @SerialName("submitted_at") val submittedAt: String? = null,
    @SerialName("submitted_format") val submittedFormat: String? = null,
)
