/*
 * Holds one address suggestion decoded from JSON with snake_case keys; a missing postal_code or
 * fias_id decodes as an empty string.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ContractAddressSuggestion(
    val value: String,
    @SerialName("unrestricted_value")
    val unrestrictedValue: String,
    @SerialName("postal_code")
    val postalCode: String = "",
    @SerialName("fias_id")
    val fiasId: String = "",
)
