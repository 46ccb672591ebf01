/*
 * Carries dated currency rates with their source for kotlinx.serialization; rate values stay
 * unparsed strings.
 */
package com.norvitra.rmk.employee.deals.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DealCurrencyRates(
    val date: String,
    val source: String,
    @SerialName("source_url") val sourceUrl: String,
    val rates: Map<String, String>,
)
