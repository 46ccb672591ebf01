package com.norvitra.rmk.employee

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.dp

/**
 * Draws one employee row and sends its click either to the employee's room or to the employee.
 */
internal class EmployeeListItemContent(
    private val items: List<EmployeeDirectoryEntry>,
    private val roomByEmployee: Map<String, EmployeeRoomPreview>,
    private val palette: ThemePalette,
    private val onEmployeeClick: (EmployeeDirectoryEntry) -> Unit,
    private val onRoomClick: (EmployeeRoomPreview) -> Unit,
    private val repository: EmployeeChatRepository,
    private val textColor: androidx.compose.ui.graphics.Color
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val emp = items[i]
        val preview = roomByEmployee[emp.accountId]
        // A missing preview counts as zero unread, so the row shows no unread state.
        val hasUnread = (preview?.unreadCount ?: 0L) > 0L
        val row = departmentUiColor(emp.department, palette.roomsHeader)
        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 0.dp)
                .clickable { if (preview != null) onRoomClick(preview) else onEmployeeClick(emp) },
            shape = RoundedCornerShape(14.dp),
            color = row.copy(alpha = 0.24f).compositeOver(palette.background),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(
                width = if (hasUnread) 2.dp else 1.dp,
                color = if (hasUnread) palette.tapBorder else row.copy(alpha = 0.72f)
            )
        ) {
            EmployeeRowContent(emp, repository, palette, textColor, preview, hasUnread)
        }
    }
}
