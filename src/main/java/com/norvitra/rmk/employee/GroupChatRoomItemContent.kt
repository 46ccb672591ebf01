/*
 * Renders the group chat room preview at a lazy list index as a clickable card. The card is filled
 * with a tint of the header colour, and GroupRoomCardContent draws its contents.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.dp

@Suppress("FunctionName")
class GroupChatRoomItemContent(
    private val items: List<EmployeeGroupRoomPreview>,
    private val onGroupClick: (EmployeeGroupRoomPreview) -> Unit,
    private val palette: ThemePalette,
    private val textColor: Color,
    private val repository: EmployeeChatRepository,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val preview = items[index]
        // Keyed on both the callback and the preview, so a new click lambda is built only when
        // either one changes.
        val groupClick: () -> Unit = remember(onGroupClick, preview) {
            { onGroupClick(preview) }
        }
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(100.dp)
                .clickable(onClick = groupClick),
            shape = RoundedCornerShape(16.dp),
            color = palette.roomsHeader.copy(alpha = 0.16f).compositeOver(palette.background),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(1.dp, palette.roomsHeader.copy(alpha = 0.72f)),
        ) {
            GroupRoomCardContent(preview, textColor, repository, palette)
        }
    }
}
