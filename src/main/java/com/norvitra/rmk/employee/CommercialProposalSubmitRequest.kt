/*
 * Module-internal serializable request whose only field is the requested proposal format, given as
 * a plain string.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.Serializable

@Serializable
internal data class CommercialProposalSubmitRequest(
    val format: String,
)
