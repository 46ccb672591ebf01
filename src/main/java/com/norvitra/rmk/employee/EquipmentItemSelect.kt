/*
 * Turns a string callback into a no-argument action that passes the item's trimmed name.
 */
package com.norvitra.rmk.employee

import com.norvitra.rmk.employee.deals.model.EmployeeDealEquipmentItem

private class EquipmentItemSelect(
    private val onSelected: (String) -> Unit,
    private val item: EmployeeDealEquipmentItem,
) : () -> Unit {
    override fun invoke() {
        onSelected(item.name.trim())
    }
}
