/*
 * Puts deal previews and client request previews behind one sealed type so both kinds can share
 * one list; each variant copies the shared fields from the preview it wraps.
 */
package com.norvitra.rmk.employee

sealed interface ManagerCasePreviewItem {
    val key: String
    val timestamp: Long
    val createdAt: String
    val ownerId: String
    val ownerName: String

    data class Deal(val value: EmployeeDealRoomPreview) : ManagerCasePreviewItem {
        /**
         * The prefix keeps keys distinct when a deal and a request share a caseId, for example
         * deal:7 versus request:7.
         */
        override val key: String = "deal:${value.caseId}"
        override val timestamp: Long = value.timestamp
        override val createdAt: String = value.createdAt
        /**
         * Empty when no manager is assigned, so every unassigned case gets the same blank owner
         * id.
         */
        override val ownerId: String = value.assignedManager?.accountId.orEmpty()
        override val ownerName: String = value.assignedManager?.fullName.orEmpty()
    }

    data class Request(val value: EmployeeClientCasePreview) : ManagerCasePreviewItem {
        override val key: String = "request:${value.caseId}"
        override val timestamp: Long = value.timestamp
        override val createdAt: String = value.createdAt
        override val ownerId: String = value.assignedManager?.accountId.orEmpty()
        override val ownerName: String = value.assignedManager?.fullName.orEmpty()
    }
}
