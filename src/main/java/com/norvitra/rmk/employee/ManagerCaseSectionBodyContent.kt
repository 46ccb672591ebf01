/*
 * Composes every preview item of one manager case section eagerly and in list order. Each item
 * becomes a ManagerCasePreviewItemCard that shares the same layout flags, theme, repository and
 * callbacks, and an empty section draws nothing.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Suppress("FunctionName")
internal class ManagerCaseSectionBodyContent(
    private val section: ManagerCasePreviewSection,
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
    operator fun invoke() {
        // Cards are emitted without an explicit key, so their composition state follows their
        // position within the section.
        section.items.forEach { previewItem ->
            ManagerCasePreviewItemCard(
                item = previewItem,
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
}
