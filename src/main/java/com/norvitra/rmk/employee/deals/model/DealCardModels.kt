/*
 * Sets the name of the first equipment item on a deal card, adding a default item first if the
 * list is empty.
 */
package com.norvitra.rmk.employee.deals.model

fun EmployeeDealCard.withFirstEquipmentItemName(value: String): EmployeeDealCard {
    val items = equipmentItems.toMutableList()
    if (items.isEmpty()) items += EmployeeDealEquipmentItem()
    items[0] = items[0].copy(name = value)
    return copy(equipmentItems = items)
}
