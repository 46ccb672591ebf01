package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Renders one deal card per index, passing every shared setting and callback through unchanged.
 */
@Suppress("UNCHECKED_CAST")
private class DealPreviewListItem(
    private val items: List<Any>,
    private val expanded: Boolean,
    private val compactCardWidth: Float,
    private val palette: ThemePalette,
    private val textColor: Color,
    private val repository: EmployeeChatRepository,
    private val dialPhone: (String) -> Unit,
    private val onDealClick: (EmployeeDealRoomPreview) -> Unit,
    private val onClientClick: (EmployeeDealRoomPreview) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry in items must be an EmployeeDealRoomPreview, or this cast throws.
        val deal = items[index] as EmployeeDealRoomPreview
        DealPreviewCard(
            deal = deal,
            expanded = expanded,
            compactCardWidth = compactCardWidth,
            palette = palette,
            textColor = textColor,
            repository = repository,
            dialPhone = dialPhone,
            onDealClick = onDealClick,
            onClientClick = onClientClick
        )
    }
}
