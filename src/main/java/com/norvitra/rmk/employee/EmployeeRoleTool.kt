/*
 * Three role tool choices, with None meaning no tool.
 */
package com.norvitra.rmk.employee

enum class EmployeeRoleTool {
    Coordinator,
    SalesManager,
    None
}
