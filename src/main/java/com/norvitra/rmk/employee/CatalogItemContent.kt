/*
 * Draws one lazy-list row as a clickable rounded card for an id/label pair, and highlights the
 * card whose id matches the selected one. Each call to invoke reads one item by index, and the
 * click lambda comes from the extension at the end.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class CatalogItemContent(
    private val items: List<Pair<String, String>>,
    private val selectedId: String,
    private val onSelect: (Pair<String, String>) -> Unit,
    private val palette: ThemePalette,
    private val textColor: Color,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val item = items[index]
        // Selection compares only the first value of the pair, so rows sharing an id all
        // highlight.
        val isSelected = item.first == selectedId
        // Keyed on both, so the same click lambda survives recomposition until the callback or
        // item changes.
        val clickHandler = remember(onSelect, item) { onSelect.takeSelectedItem(item) }

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = clickHandler),
            shape = RoundedCornerShape(12.dp),
            color = if (isSelected) {
                palette.roomsHeader.copy(alpha = 0.18f)
            } else {
                palette.background
            },
            border = BorderStroke(
                width = if (isSelected) 1.5.dp else 1.dp,
                color = palette.roomsHeader.copy(alpha = if (isSelected) 1f else 0.34f),
            ),
        ) {
            CatalogItemLabel(item, isSelected, textColor)
        }
    }
}

/**
 * Turns the one-argument callback into a no-argument lambda bound to this item.
 */
private fun ((Pair<String, String>) -> Unit).takeSelectedItem(item: Pair<String, String>): () -> Unit = { (this)(item) }
