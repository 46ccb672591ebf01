/*
 * package com.norvitra.rmk.employee
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

internal class EmployeeDealKanbanItemContent(
    private val columns: List<*>,
    private val columnWidth: Dp,
    private val palette: ThemePalette,
    private val textColor: Color,
    private val onOpenChat: (EmployeeChatTarget) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The columns list is untyped, so an element that is not an EmployeeKanbanColumn throws
        // ClassCastException here.
        val column = columns[index] as EmployeeKanbanColumn
        KanbanStageColumn(
            column,
            columnWidth,
            palette,
            textColor,
            onOpenChat
        )
    }
}
