/*
 * Holds one deal's room ids, client and contractor details, stage and pipeline, unread count and
 * proposal summary; as a data class, equality and copy cover every constructor property, including
 * the deals list that defaults to null.
 */
package com.norvitra.rmk.employee

/**
 * A deal, shown through its employees' room; built from a client case by toDealPreview.
 */
data class EmployeeDealRoomPreview(
    val roomId: String,
    val clientRoomId: String,
    val contractorName: String,
    val name: String,
    val stage: EmployeeDealStage,
    val pipeline: List<EmployeeDealStage>,
    val caseId: String,
    val leadNumber: Long,
    val clientName: String,
    val clientPhone: String,
    val clientMatrixUserId: String,
    val clientAvatarMxc: String?,
    val contractorInn: String,
    val equipmentNames: List<String>,
    val assignedManager: EmployeeCaseAssignedManager?,
    val createdAt: String,
    val unreadCount: Long,
    val timestamp: Long,
    val commercialProposal: EmployeeCommercialProposalSummary?,
    val canArchive: Boolean,
    val deals: List<EmployeeDealRibbon>? = null,
) {
    /**
     * Both getters return name and, not being constructor properties, stay out of equals and copy.
     */
    val dealName: String
        get() = name

    val roomName: String
        get() = name
}
