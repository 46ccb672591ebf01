/*
 * Holds one deal's financial snapshot as it is decoded from JSON, with each snake_case key mapped
 * onto a property by SerialName; the contract total stays a string next to its currency.
 */
package com.norvitra.rmk.employee.analytics

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only payment_forecast has a default, so JSON without that key decodes to an empty list, while
 * every other key must be present; stage has no SerialName and is read from the key "stage".
 */
@Serializable
internal data class ManagerFinancialDeal(
    @SerialName("case_id") val caseId: String,
    @SerialName("deal_id") val dealId: String,
    @SerialName("lead_number") val leadNumber: Long,
    @SerialName("contractor_name") val contractorName: String,
    @SerialName("created_at") val createdAt: String,
    val stage: ManagerFinancialStage,
    @SerialName("contract_total_amount") val contractTotalAmount: String,
    @SerialName("contract_currency") val contractCurrency: String,
    @SerialName("payment_forecast") val paymentForecast: List<ManagerForecastPayment> = emptyList(),
    @SerialName("has_commercial_proposal") val hasCommercialProposal: Boolean,
    @SerialName("has_contract") val hasContract: Boolean,
    @SerialName("is_demo") val isDemo: Boolean,
)
