/*
 * Composes the lazy-list row at a given index of the sections, with a select action built for that
 * section. All rows from one instance share the selecting and selected-section-id states.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class SectionItemContent(
    private val items: List<CatalogSection>,
    private val palette: ThemePalette,
    private val textColor: Color,
    private val selecting: MutableState<Boolean>,
    private val selectedSectionId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        with(itemScope) {
            val section = items[index]
            CatalogSectionRow(section, palette, textColor, CatalogSectionSelect(section, selecting, selectedSectionId))
        }
    }
}
