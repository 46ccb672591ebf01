/*
 * Replaces the supplemental equipment name at a fixed index with edited text, writing a changed
 * copy of the list back to the shared state.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

internal class EquipmentNameChangeHandler : Function1<String, Unit> {
    private val equipmentNames: MutableState<List<String>>
    private val index: Int

    constructor(equipmentNames: MutableState<List<String>>, index: Int) {
        this.equipmentNames = equipmentNames
        this.index = index
    }

    override fun invoke(value: String) {
        val names = readSupplementalEquipmentNames(equipmentNames).toMutableList()
        // Input longer than 2000 characters is cut; an index outside the list throws.
        names[index] = value.take(2000)
        writeSupplementalEquipmentNames(equipmentNames, names)
    }
}
