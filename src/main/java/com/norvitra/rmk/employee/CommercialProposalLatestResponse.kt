/*
 * Holds a commercial proposal decoded by kotlinx.serialization: its line items, total amount and
 * currency, included services, warranty, VAT flag, rate markup and submission details, read from
 * snake_case keys.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the six properties defaulted to null may be absent from the input; a missing required key
 * such as proposal_number makes decoding fail. The total amount and markup percent are kept as
 * text, not numbers.
 */
@Serializable
data class CommercialProposalLatestResponse(
    @SerialName("proposal_id") val proposalId: String,
    @SerialName("document_version_id") val documentVersionId: String? = null,
    val version: Int? = null,
    @SerialName("proposal_number") val proposalNumber: String,
    val items: List<CommercialProposalItemRequest>,
    @SerialName("total_amount") val totalAmount: String,
    val currency: String,
    @SerialName("additional_text") val additionalText: String,
    @SerialName("delivery_included") val deliveryIncluded: Boolean,
    @SerialName("installation_included") val installationIncluded: Boolean,
    @SerialName("commissioning_included") val commissioningIncluded: Boolean,
    @SerialName("warranty_months") val warrantyMonths: Int,
    @SerialName("vat_included") val vatIncluded: Boolean,
    @SerialName("exchange_rate_markup_percent") val exchangeRateMarkupPercent: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("submitted_at") val submittedAt: String? = null,
    @SerialName("submitted_format") val submittedFormat: String? = null,
    @SerialName("submitted_matrix_event_id") val submittedMatrixEventId: String? = null
)
