/*
 * Holds one equipment entry of an employee deal as a kotlinx.serialization model whose properties
 * map to snake_case JSON keys.
 */
package com.norvitra.rmk.employee.deals.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing a key still decodes; price and created_at stay
 * unparsed strings.
 */
@Serializable
data class EmployeeDealEquipmentItem(
    @SerialName("item_id") val itemId: Long? = null,
    @SerialName("catalog_product_id") val catalogProductId: String? = null,
    @SerialName("name") val name: String = "",
    @SerialName("characteristics") val characteristics: String = "",
    @SerialName("price") val price: String? = null,
    @SerialName("components") val components: List<DealEquipmentComponent> = emptyList(),
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("is_excluded") val isExcluded: Boolean = false
)
