/*
 * Renders one member row of a lazy list. It takes the member at the given index, matches it to a
 * directory entry by account id, and draws a rounded card. The card is tinted from the member's
 * department colour laid over the palette background. The row's inner content comes from
 * MemberRowContent, which also receives the remove-target state and session unchanged.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.dp

class EmployeeMemberItemContent(
    private val items: List<EmployeeGroupMember>,
    private val employees: List<EmployeeDirectoryEntry>,
    private val palette: ThemePalette,
    private val onMemberClick: (EmployeeDirectoryEntry) -> Unit,
    private val repository: EmployeeChatRepository,
    private val textColor: Color,
    private val removeTarget: MutableState<EmployeeGroupMember?>,
    private val session: EmployeeSession
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or the lookup throws.
        val member = items[index]
        // This is null when no directory entry has the same account id.
        val employee = employees.firstOrNull { it.accountId == member.accountId }
        val color = departmentUiColor(member.department, palette.roomsHeader)
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .then(employee?.let {
                    // Only rows with a matched directory entry are clickable, and a click passes
                    // that entry to onMemberClick.
                    Modifier.clickable { onMemberClick(it) }
                } ?: Modifier),
            shape = RoundedCornerShape(14.dp),
            color = color.copy(alpha = 0.18f).compositeOver(palette.background),
            border = BorderStroke(1.dp, color.copy(alpha = 0.72f))
        ) {
            MemberRowContent(
                employee,
                repository,
                palette,
                textColor,
                color,
                member,
                removeTarget,
                session
            )
        }
    }

}
