/*
 * Serializable product type with a snake_case-keyed id, a name and a sort order.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All three keys are required when decoding, since none has a default.
 */
@Serializable
data class CatalogProductType(
    @SerialName("product_type_id") val productTypeId: String,
    val name: String,
    @SerialName("sort_order") val sortOrder: Int,
)
