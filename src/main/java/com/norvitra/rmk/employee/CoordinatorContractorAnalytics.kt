/*
 * Serializable analytics response that maps the JSON key generated_at to generatedAt, alongside
 * the manager and contractor lists.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CoordinatorContractorAnalytics(
    @SerialName("generated_at") val generatedAt: String,
    val managers: List<CoordinatorAnalyticsManager>,
    val contractors: List<CoordinatorAnalyticsContractor>,
)
