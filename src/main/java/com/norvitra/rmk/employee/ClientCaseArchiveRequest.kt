/*
 * Serializable request body with an archive kind, a reason and an optional return time, sent under
 * the JSON key return_at.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ClientCaseArchiveRequest(
    val kind: String,
    val reason: String,
    @SerialName("return_at")
    val returnAt: String? = null,
)
