/*
 * Decodes an analytics payload: the generated_at timestamp kept as raw text, and deals defaulting
 * to an empty list when absent.
 */
package com.norvitra.rmk.employee.analytics

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ManagerFinancialAnalytics(
    @SerialName("generated_at") val generatedAt: String,
    val deals: List<ManagerFinancialDeal> = emptyList(),
)
