/*
 * Draws one row of a lazy list as a rounded card for the employee directory entry at a given
 * index. The card is tinted by the entry's department. It accepts clicks only while the shared
 * busy-account state is null. Clicks go to EmployeeMemberClickAction, which gets the same scope,
 * repository, deal and shared states. EmployeeMemberContent draws the card body.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

internal class EmployeeDealMemberItem(
    private val items: List<Any?>,
    private val palette: ThemePalette,
    private val busyAccountIdState: MutableState<String?>,
    private val errorState: MutableState<String>,
    private val scope: CoroutineScope,
    private val repository: EmployeeChatRepository,
    private val deal: EmployeeDealRoomPreview,
    private val membersState: MutableState<List<EmployeeDealRoomMember>>,
    private val addModeState: MutableState<Boolean>,
    private val queryState: MutableState<String>,
    private val textColor: Color
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every element reached through this index must be an EmployeeDirectoryEntry; any other
        // element, including null, makes this cast throw.
        val item = items[index] as EmployeeDirectoryEntry
        val accent = departmentUiColor(item.department, palette.roomsHeader)
        val itemModifier = Modifier.fillMaxWidth()
        // Entries are clickable only while no other account is being processed.
        val enabled = busyAccountIdState.value == null
        // The click action is kept across recompositions and rebuilt only when one of these keys
        // changes; the states are keyed as holders, so new values inside them reuse the same
        // action.
        val onClick = remember(busyAccountIdState, item, errorState, this.scope, repository, deal, membersState, addModeState, queryState) {
            EmployeeMemberClickAction(item, this.scope, busyAccountIdState, errorState, repository, deal, membersState, addModeState, queryState)
        }
        Surface(
            modifier = itemModifier.clickable(enabled = enabled, onClick = onClick),
            shape = RoundedCornerShape(14.dp),
            color = accent.copy(alpha = 0.16f).compositeOver(palette.background),
            border = BorderStroke(1.dp, accent.copy(alpha = 0.7f))
        ) {
            EmployeeMemberContent(item, repository, palette, textColor, busyAccountIdState)
        }
    }
}
