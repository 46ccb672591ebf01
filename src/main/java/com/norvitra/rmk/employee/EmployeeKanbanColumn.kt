/*
 * Pairs one deal stage with the kanban cards listed under it.
 */
package com.norvitra.rmk.employee

data class EmployeeKanbanColumn(
    val stage: EmployeeDealStage,
    val cards: List<EmployeeKanbanCard>,
)
