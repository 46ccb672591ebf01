/*
 * Renders one catalog section row in a lazy list: it looks the section up by index and turns a tap
 * on the row into a callback carrying that section's id.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

class CatalogSectionItem(
    private val items: List<CatalogSection>,
    private val palette: ThemePalette,
    private val textColor: Color,
    private val onSelectedSectionChange: (String) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val section = items[index]
        // Keyed on the callback and the section, so recomposition reuses the same click lambda
        // until either one changes.
        val onClick = remember(onSelectedSectionChange, section) { { onSelectedSectionChange(section.sectionId) } }
        CatalogSectionRow(section, palette, textColor, onClick)
    }
}
