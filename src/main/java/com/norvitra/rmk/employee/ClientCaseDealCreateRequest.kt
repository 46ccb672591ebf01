/*
 * Serializable request body whose name may be left out, in which case it defaults to null.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.Serializable

@Serializable
internal data class ClientCaseDealCreateRequest(
    val name: String? = null,
)
