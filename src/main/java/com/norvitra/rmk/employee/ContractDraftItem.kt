/*
 * Serializable contract-draft line item that maps snake_case JSON keys onto Kotlin properties.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Quantity, prices, VAT rate and total are held as strings, and every field except name has a
 * default, so only name must appear when decoding.
 */
@Serializable
data class ContractDraftItem(
    @SerialName("source_proposal_position") val sourceProposalPosition: Int? = null,
    val name: String,
    val characteristics: String = "",
    val quantity: String = "1",
    val unit: String = "шт.",
    @SerialName("unit_price") val unitPrice: String = "0",
    @SerialName("vat_rate") val vatRate: String = "20",
    @SerialName("total_amount") val totalAmount: String = "0",
    @SerialName("warranty_months") val warrantyMonths: Int? = null,
)
