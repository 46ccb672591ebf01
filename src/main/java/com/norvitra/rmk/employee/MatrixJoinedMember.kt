/*
 * Decodes one member entry from the JSON key display_name; a missing name becomes null.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MatrixJoinedMember(
    @SerialName("display_name")
    val displayName: String? = null
)
