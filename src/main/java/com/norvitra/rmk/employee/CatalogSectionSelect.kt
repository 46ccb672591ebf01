/*
 * Click handler for one catalog section. It stores section.sectionId as the selected section
 * unless the picker guard reports that a product selection is in progress.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

internal class CatalogSectionSelect(
    private val section: CatalogSection,
    private val selecting: MutableState<Boolean>,
    private val selectedSectionId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (!dealCatalogProductPickerIsSelecting(selecting)) {
            setSelectedSectionId(selectedSectionId, section.sectionId)
        }
    }
}
