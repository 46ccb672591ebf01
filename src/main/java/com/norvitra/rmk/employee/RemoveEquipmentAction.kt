/*
 * Removes the supplemental equipment name at a fixed index from the shared list state by writing
 * back a filtered copy.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

internal class RemoveEquipmentAction : Function0<Unit> {
    private val equipmentNames: MutableState<List<String>>
    private val index: Int

    constructor(equipmentNames: MutableState<List<String>>, index: Int) {
        this.equipmentNames = equipmentNames
        this.index = index
    }

    override fun invoke() {
        var currentIndex = 0
        // A running counter tracks each element's position, so only the element at index is
        // dropped; an index outside the list removes nothing.
        val names = readSupplementalEquipmentNames(equipmentNames).filter { _ ->
            (currentIndex++ != index)
        }
        writeSupplementalEquipmentNames(equipmentNames, names)
    }
}
