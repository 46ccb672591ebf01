/*
 * Renders the manager case section at a lazy list index. Its items are wrapped in a
 * ManagerCaseSectionBodyContent, which ManagerCaseOwnerSection shows beneath a header chosen by
 * whether the section is the viewer's own.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Suppress("FunctionName")
class ManagerCaseSectionItemContent(
    private val items: List<ManagerCasePreviewSection>,
    private val palette: ThemePalette,
    private val textColor: Color,
    private val expanded: Boolean,
    private val compactCardWidth: Float,
    private val repository: EmployeeChatRepository,
    private val dialPhone: (String) -> Unit,
    private val onDealClick: (EmployeeDealRoomPreview) -> Unit,
    private val onClientClick: (EmployeeDealRoomPreview) -> Unit,
    private val onRequestClick: (EmployeeClientCasePreview) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val section = items[index]
        // The body is rebuilt on each composition of this item and draws all of the section's
        // cards when the owner section invokes it.
        val body = ManagerCaseSectionBodyContent(
            section = section,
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
        // A section with mine set gets a fixed personal title ("my deals and requests") and
        // subtitle. Any other section shows its owner's name under a group manager subtitle. Count
        // is the item total, e.g. 3 for a three-card section.
        ManagerCaseOwnerSection(
            title = if (section.mine) "Мои сделки и заявки" else section.ownerName,
            subtitle = if (section.mine) "Личная работа" else "Менеджер моей группы",
            count = section.items.size,
            mine = section.mine,
            palette = palette,
            textColor = textColor,
            content = { body() },
        )
    }
}
