/*
 * Serializable error body whose optional detail decodes to null when the key is absent.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.Serializable

@Serializable
data class CommercialProposalApiError(
    val detail: String? = null,
)
