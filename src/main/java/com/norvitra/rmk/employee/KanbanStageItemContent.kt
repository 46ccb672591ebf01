/*
 * Draws the card at a given index of a stage's items as a KanbanPreviewCard, with a click handler
 * that opens the card's chat.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

class KanbanStageItemContent(
    private val items: List<Any?>,
    private val palette: ThemePalette,
    private val textColor: Color,
    private val onOpenChat: (EmployeeChatTarget) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An element that is not an EmployeeKanbanCard throws ClassCastException here.
        val card = items.get(index) as EmployeeKanbanCard
        // Keyed on both the callback and the card, so the same opener is reused across
        // recompositions and rebuilt only when either one changes.
        val onClick = remember(onOpenChat, card) { KanbanCardChatOpener(onOpenChat, card) }
        KanbanPreviewCard(
            card,
            palette,
            textColor,
            onClick
        )
    }
}
