/*
 * Keys each card by its caseId, so two cards with the same caseId get the same key.
 */
package com.norvitra.rmk.employee

object KanbanCardCaseIdKey : Function1<EmployeeKanbanCard, String> {
    override fun invoke(card: EmployeeKanbanCard): String = card.caseId
}
