/*
 * Draws one selectable employee row for the group-creation list, using the entry at idx in
 * filteredEmployees. Whether the row is selected comes from whether the shared
 * selectedGroupMembers set holds the employee's account id, and the click handler is given that
 * same state.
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

@Composable
fun LazyItemScope.CreateGroupItem(
    idx: Int,
    filteredEmployees: List<EmployeeDirectoryEntry>,
    palette: ThemePalette,
    selectedGroupMembers: MutableState<Set<String>>,
    repository: EmployeeChatRepository,
    textColor: Color,
) {
    // idx must lie within filteredEmployees, or the list lookup throws.
    val employee = filteredEmployees[idx]
    val selected = selectedGroupMembers.value.contains(employee.accountId)
    val departmentColor = departmentUiColor(employee.department, palette.roomsHeader)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = remember(selected, employee) {
                EmployeeSelectionToggle(selected, employee, selectedGroupMembers)
            }),
        shape = RoundedCornerShape(13.dp),
        color = departmentColor.copy(alpha = 0.18f).compositeOver(palette.background),
        border = BorderStroke(
            width = if (selected) 2.dp else 1.dp,
            color = departmentColor.copy(alpha = 0.82f),
        ),
    ) {
        EmployeeGroupRowContent(
            entry = employee,
            repository = repository,
            palette = palette,
            textColor = textColor,
            selected = selected,
        )
    }
}
