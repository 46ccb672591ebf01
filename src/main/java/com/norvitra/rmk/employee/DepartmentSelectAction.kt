/*
 * Click action that first passes its department to the callback and then sets expanded to false.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

internal class DepartmentSelectAction(
    private val onDepartmentSelected: (EmployeeDepartment) -> Unit,
    private val department: EmployeeDepartment,
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onDepartmentSelected(department)
        expanded.value = false
    }
}
