/*
 * Draws the manager case preview card at a lazy list index. It passes that item, together with the
 * shared layout flags, theme, repository and callbacks, to ManagerCasePreviewItemCard.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Suppress("FunctionName")
class ManagerCaseItemContent(
    private val items: List<ManagerCasePreviewItem>,
    private val expanded: Boolean,
    private val compactCardWidth: Float,
    private val palette: ThemePalette,
    private val textColor: Color,
    private val repository: EmployeeChatRepository,
    private val dialPhone: (String) -> Unit,
    private val onDealClick: (EmployeeDealRoomPreview) -> Unit,
    private val onClientClick: (EmployeeDealRoomPreview) -> Unit,
    private val onRequestClick: (EmployeeClientCasePreview) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, so the item count given to the lazy list has
        // to come from this same list.
        ManagerCasePreviewItemCard(
            item = items[index],
            expanded = expanded,
            compactCardWidth = compactCardWidth,
            palette = palette,
            textColor = textColor,
            repository = repository,
            dialPhone = dialPhone,
            onDealClick = onDealClick,
            onClientClick = onClientClick,
            onRequestClick = onRequestClick,
        )
    }
}
