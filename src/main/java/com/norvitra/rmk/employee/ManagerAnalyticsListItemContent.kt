package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Renders one card per index; items, palette and colour are fixed when built.
 */
private class ManagerAnalyticsListItemContent(
    private val items: List<CoordinatorAnalyticsManager>,
    private val palette: ThemePalette,
    private val textColor: Color,
    private val onManagerSelected: (CoordinatorAnalyticsManager) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val manager = items[index]
        ManagerAnalyticsCard(
            manager = manager,
            palette = palette,
            textColor = textColor,
            onClick = { onManagerSelected(manager) },
        )
    }
}
