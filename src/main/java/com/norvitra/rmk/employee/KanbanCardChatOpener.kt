/*
 * Click handler for a kanban card: a Deal card becomes a Deal chat target and a Request card
 * becomes a NewRequest target, each built from the card's value and passed to onOpenChat.
 */
package com.norvitra.rmk.employee

internal class KanbanCardChatOpener(
    private val onOpenChat: (EmployeeChatTarget) -> Unit,
    private val card: EmployeeKanbanCard
) : Function0<Unit> {
    override fun invoke() {
        onOpenChat(
            when (val value = card) {
                is EmployeeKanbanCard.Deal -> EmployeeChatTarget.Deal(value.value)
                is EmployeeKanbanCard.Request -> EmployeeChatTarget.NewRequest(value.value)
            }
        )
    }
}
