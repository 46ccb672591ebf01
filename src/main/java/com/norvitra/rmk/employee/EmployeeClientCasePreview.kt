package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Одна запись обращения клиента.
 * Плоские поля + опциональный вложенный `deal`.
 * `@Transient` UI-поля в конце.
 */
@Serializable
data class EmployeeClientCasePreview(
    @SerialName("case_id") val caseId: String,
    @SerialName("lead_number") val leadNumber: Long = 0,
    @SerialName("source") val source: String = "client_app",
    @SerialName("kind") val kind: String,
    @SerialName("room_id") val roomId: String,
    @SerialName("client_id") val clientId: String? = null,
    @SerialName("client_name") val clientName: String,
    @SerialName("client_phone") val clientPhone: String,
    @SerialName("client_matrix_user_id") val clientMatrixUserId: String? = null,
    @SerialName("contractor_inn") val contractorInn: String? = null,
    @SerialName("contractor_name") val contractorName: String,
    @SerialName("assigned_to_me") val assignedToMe: Boolean,
    @SerialName("has_assigned_manager") val hasAssignedManager: Boolean,
    @SerialName("assigned_manager") val assignedManager: EmployeeCaseAssignedManager? = null,
    @SerialName("can_create_deal") val canCreateDeal: Boolean,
    @SerialName("can_assign_manager") val canAssignManager: Boolean = false,
    @SerialName("is_archived") val isArchived: Boolean = false,
    @SerialName("archived_at") val archivedAt: String? = null,
    @SerialName("archive_kind") val archiveKind: String? = null,
    @SerialName("archive_reason") val archiveReason: String? = null,
    @SerialName("return_at") val returnAt: String? = null,
    @SerialName("can_archive") val canArchive: Boolean = false,
    @SerialName("can_restore") val canRestore: Boolean = false,
    @SerialName("can_set_archive") val canSetArchive: Boolean = false,
    @SerialName("workflow_stage") val workflowStage: EmployeeDealStage? = null,
    @SerialName("equipment_names") val equipmentNames: List<String> = emptyList(),
    @SerialName("deal") val deal: EmployeeClientCaseDeal? = null,
    @SerialName("created_at") val createdAt: String = "",
    // UI-поля (не сериализуются):
    @Transient val clientAvatarMxc: String? = null,
    @Transient val timestamp: Long = 0L,
    @Transient val unreadCount: Long = 0L,
    @Transient val lastMessage: String = "",
)
