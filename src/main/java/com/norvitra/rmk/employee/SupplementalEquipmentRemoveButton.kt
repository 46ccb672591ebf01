/*
 * Shows a remove button for one supplemental equipment name and disables it while saving.
 */
package com.norvitra.rmk.employee

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun SupplementalEquipmentRemoveButton(
    equipmentNames: MutableState<List<String>>,
    index: Int,
    saving: Boolean,
) {
    IconButton(
        onClick = remember(equipmentNames, index) {
            RemoveEquipmentAction(equipmentNames, index)
        },
        enabled = !saving,
    ) { SupplementalRemoveIcon() }
}
