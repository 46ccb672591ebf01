package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Renders one owner section per index, with a header and that owner's deal cards beneath it.
 */
@Suppress("UNCHECKED_CAST")
private class ManagerCaseSectionItem(
    private val items: List<Any>,
    private val palette: ThemePalette,
    private val textColor: Color,
    private val expanded: Boolean,
    private val compactCardWidth: Float,
    private val repository: EmployeeChatRepository,
    private val dialPhone: (String) -> Unit,
    private val onDealClick: (EmployeeDealRoomPreview) -> Unit,
    private val onClientClick: (EmployeeDealRoomPreview) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry in items must be a ManagerCasePreviewSection, or this cast throws.
        val section = items[index] as ManagerCasePreviewSection
        ManagerCaseOwnerSection(
            title = if (section.mine) "\u041c\u043e\u0438 \u0441\u0434\u0435\u043b\u043a\u0438" else section.ownerName,
            subtitle = if (section.mine) "\u041b\u0438\u0447\u043d\u0430\u044f \u0440\u0430\u0431\u043e\u0442\u0430" else "\u041c\u0435\u043d\u0435\u0434\u0436\u0435\u0440 \u043c\u043e\u0435\u0439 \u0433\u0440\u0443\u043f\u043f\u044b",
            count = section.items.size,
            mine = section.mine,
            palette = palette,
            textColor = textColor
        ) {
            // An empty section still shows its header, with a count of zero.
            section.items.forEach { item ->
                DealPreviewCard(
                    deal = (item as ManagerCasePreviewItem.Deal).value,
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
    }
}
