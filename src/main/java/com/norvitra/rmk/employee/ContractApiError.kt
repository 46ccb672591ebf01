/*
 * Holds an API error body whose optional detail decodes as null when the key is missing.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.Serializable

@Serializable
data class ContractApiError(val detail: String? = null)
