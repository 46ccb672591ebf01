/*
 * Serializable request body holding one required, non-null name for a deal name update.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.Serializable

@Serializable
internal data class ClientCaseDealNameUpdateRequest(
    val name: String,
)
