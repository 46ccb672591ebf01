/*
 * Renders one department option from departments at idx, with its employee count and accent
 * colour. It marks the option selected when the ids match and hands it a click action that reports
 * the department and clears expanded.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@Composable
fun LazyItemScope.DepartmentItem(
    idx: Int,
    departments: List<EmployeeDepartment>,
    departmentEmployeeCounts: Map<String, Int>,
    palette: ThemePalette,
    selectedDepartment: EmployeeDepartment?,
    textColor: Color,
    onDepartmentSelected: (EmployeeDepartment) -> Unit,
    expanded: MutableState<Boolean>,
) {
    val dept = departments[idx]
    val label = dept.name
    // A department whose id is missing from the count map shows 0.
    val count = departmentEmployeeCounts[dept.departmentId] ?: 0
    val accent = departmentUiColor(dept, palette.roomsHeader)
    // Compares ids, not objects, and a null selectedDepartment leaves every option unselected.
    val selected = dept.departmentId == selectedDepartment?.departmentId
    DepartmentFilterOption(
        label = label,
        count = count,
        color = accent,
        selected = selected,
        palette = palette,
        textColor = textColor,
        onClick = remember(onDepartmentSelected, dept) {
            DepartmentSelectAction(onDepartmentSelected, dept, expanded)
        },
    )
}
