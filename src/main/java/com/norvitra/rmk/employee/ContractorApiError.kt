/*
 * Internal serializable error body whose optional detail text is null when the decoded input omits
 * it.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.Serializable

@Serializable
internal data class ContractorApiError(
    val detail: String? = null,
)
