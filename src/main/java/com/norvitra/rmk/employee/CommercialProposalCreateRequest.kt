/*
 * Holds the data to create a commercial proposal for kotlinx.serialization; @SerialName maps
 * snake_case JSON keys to properties, while items and currency keep their own names.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding needs every key; the amounts and the markup percent stay
 * strings.
 */
@Serializable
data class CommercialProposalCreateRequest(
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
)
