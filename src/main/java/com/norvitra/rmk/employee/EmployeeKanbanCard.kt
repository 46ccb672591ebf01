/*
 * Puts two preview types behind one kanban card type, so a board can use case id, stage, timestamp
 * and unread count for either.
 */
package com.norvitra.rmk.employee

sealed interface EmployeeKanbanCard {
    val caseId: String
    val stage: EmployeeDealStage
    val timestamp: Long
    val unreadCount: Long

    /**
     * Each override is read from the preview once, at construction.
     */
    data class Deal(val value: EmployeeDealRoomPreview) : EmployeeKanbanCard {
        override val caseId = value.caseId
        override val stage = value.stage
        override val timestamp = value.timestamp
        override val unreadCount = value.unreadCount
    }

    /**
     * A Request card gets its stage from the caller, not from its preview.
     */
    data class Request(
        val value: EmployeeClientCasePreview,
        override val stage: EmployeeDealStage,
    ) : EmployeeKanbanCard {
        override val caseId = value.caseId
        override val timestamp = value.timestamp
        override val unreadCount = value.unreadCount
    }
}
