package com.norvitra.rmk.employee

/**
 * Binds one employee, so a click with no arguments opens that entry.
 */
private class EmployeeSearchResultClick(
    private val onEmployeeClick: (EmployeeDirectoryEntry) -> Unit,
    private val employee: EmployeeDirectoryEntry
) : () -> Unit {
    override fun invoke() {
        onEmployeeClick(employee)
    }
}
