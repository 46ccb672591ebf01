/*
 * Holds one commercial proposal item for kotlinx serialization; catalog_product_id is optional and
 * becomes null when the input leaves it out.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommercialProposalItemRequest(
    @SerialName("catalog_product_id") val catalogProductId: String? = null,
    val name: String,
    val characteristics: String
)
