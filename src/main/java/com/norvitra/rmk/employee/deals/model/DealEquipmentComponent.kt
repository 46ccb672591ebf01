/*
 * Holds an equipment component's name, characteristics and price as text, each empty when its JSON
 * key is missing.
 */
package com.norvitra.rmk.employee.deals.model

import kotlinx.serialization.Serializable

@Serializable
data class DealEquipmentComponent(
    val name: String = "",
    val characteristics: String = "",
    val price: String = "",
)
