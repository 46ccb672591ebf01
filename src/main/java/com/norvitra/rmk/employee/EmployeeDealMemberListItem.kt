/*
 * Draws one row of a lazy deal-room member list. invoke takes the member at the given index and
 * finds that member's directory entry by accountId. It then wraps EmployeeDealMemberDetails in a
 * rounded Surface tinted by department color. The row is clickable only when a directory entry
 * exists, and removeTarget and session are passed through unchanged to the details content.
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

internal class EmployeeDealMemberListItem(
    private val items: List<EmployeeDealRoomMember>,
    private val employees: List<EmployeeDirectoryEntry>,
    private val palette: ThemePalette,
    private val onMemberClick: (EmployeeDirectoryEntry) -> Unit,
    private val repository: EmployeeChatRepository,
    private val textColor: Color,
    private val removeTarget: MutableState<EmployeeDealRoomMember?>,
    private val session: EmployeeSession
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; an out-of-range index throws.
        val member = items[index]
        // Linear scan by accountId; with duplicate ids the first entry wins, and no match yields
        // null.
        val employee = employees.firstOrNull { it.accountId == member.accountId }
        val departmentColor = departmentUiColor(member.department, palette.roomsHeader)
        // Only members present in the employee directory can be opened.
        val modifier = if (employee != null) {
            Modifier.fillMaxWidth().clickable { onMemberClick(employee) }
        } else {
            Modifier.fillMaxWidth()
        }
        Surface(
            modifier = modifier,
            shape = RoundedCornerShape(14.dp),
            color = departmentColor.copy(alpha = 0.16f).compositeOver(palette.background),
            border = BorderStroke(1.dp, departmentColor.copy(alpha = 0.7f))
        ) {
            EmployeeDealMemberDetails(employee, repository, palette, textColor, member, removeTarget, session)
        }
    }
}
