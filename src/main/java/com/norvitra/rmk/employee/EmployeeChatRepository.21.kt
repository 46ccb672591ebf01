package com.norvitra.rmk.employee

import androidx.compose.ui.graphics.Color
import io.ktor.http.decodeURLPart

const val CLIENT_CASE_ROOM_TYPE = "ru.saydocrm.client_case"
const val FEATURE_COMMERCIAL_PROPOSAL = "documents.commercial_proposal"
const val FEATURE_CONTRACT = "documents.contract"
const val FEATURE_EQUIPMENT_SELECTION = "crm.equipment_selection"
const val FEATURE_INITIAL_INFORMATION = "crm.initial_information"
const val GROUP_ROOM_TYPE = "ru.saydocrm.group"
private const val INITIAL_HISTORY_LIMIT = 50
const val INITIAL_INFORMATION_STAGE_ID = "b060cb26-8ae7-4f55-9b64-2eb8ee0a0014"

/**
 * Blank or missing header values fall back to "КП"; a value that fails URL-decoding is kept as
 * sent.
 */
fun commercialProposalNumberFromHeader(value: String?): String = value
    ?.trim()
    ?.takeIf { it.isNotBlank() }
    ?.let { raw -> runCatching { raw.decodeURLPart() }.getOrDefault(raw) }
    ?: "КП"

fun departmentUiColor(department: EmployeeDepartment?, fallback: Color): Color {
    // Only six hex digits, with or without '#', are accepted; any other length returns the
    // fallback. Example: "#1A2B3C" gives red 26, green 43, blue 60, with default full alpha.
    val raw = department?.color?.trim()?.removePrefix("#") ?: return fallback
    if (raw.length != 6) return fallback

    val value = raw.toLongOrNull(16) ?: return fallback
    return Color(
        red = ((value shr 16) and 0xFF).toInt(),
        green = ((value shr 8) and 0xFF).toInt(),
        blue = (value and 0xFF).toInt(),
    )
}

/**
 * Rooms with unread messages come first, then newest first, then by name ignoring case.
 */
fun sortEmployeeRoomPreviews(rooms: List<EmployeeRoomPreview>): List<EmployeeRoomPreview> =
    rooms.sortedWith(
        compareByDescending<EmployeeRoomPreview> { it.unreadCount > 0 }
            .thenByDescending { it.timestamp }
            .thenBy { it.employee.fullName.lowercase() },
    )

fun sortPersonalMessageEmployees(
    employees: List<EmployeeDirectoryEntry>,
    rooms: List<EmployeeRoomPreview>,
): List<EmployeeDirectoryEntry> {
    // If several rooms share an account id, the last one wins.
    val roomByEmployee = rooms.associateBy { it.employee.accountId }
    // Employees without a room sort after all employees that have one, because their timestamp is
    // Long.MIN_VALUE.
    return employees.sortedWith(
        compareByDescending<EmployeeDirectoryEntry> { roomByEmployee[it.accountId]?.unreadCount ?: 0L > 0L }
            .thenByDescending { roomByEmployee[it.accountId]?.timestamp ?: Long.MIN_VALUE }
            .thenBy { it.fullName.lowercase() },
    )
}

fun managerPipelineStageOptions(
    deals: List<EmployeeDealRoomPreview>,
    requests: List<EmployeeClientCasePreview>,
): List<EmployeeDealStage> = buildList {
    deals.forEach { deal ->
        addAll(deal.pipeline)
        add(deal.stage)
    }
    requests.forEach { request ->
        // Requests without a workflow stage are shown at the initial information stage.
        val workflowStage = request.workflowStage ?: EmployeeDealStage(
            id = INITIAL_INFORMATION_STAGE_ID,
            title = "Сбор первичной информации о контрагенте",
            color = "#D6D2C8",
            position = 1,
            behaviorKey = FEATURE_INITIAL_INFORMATION,
        )
        add(workflowStage)
    }
}
    .distinctBy { stage -> stage.id }
    .sortedBy { stage -> stage.position }

fun EmployeeDealRoomPreview.stageActionTitle(): String {
    val proposal = commercialProposal?.takeIf { it.submittedAt != null }
    return if (stage.behaviorKey == FEATURE_COMMERCIAL_PROPOSAL && proposal != null) {
        "${proposal.proposalNumber} на согласовании"
    } else {
        stage.title
    }
}

/**
 * The final stage is the one with the highest position; an empty pipeline never counts as
 * completed.
 */
val EmployeeDealRoomPreview.isCompletedDeal: Boolean
    get() = pipeline.maxByOrNull { it.position }?.id == stage.id

internal fun EmployeeClientCasePreview.toDealPreview(): EmployeeDealRoomPreview? {
    val deal = deal ?: return null
    // When the pipeline lacks the current stage, it is rebuilt from the flat stage fields.
    val stage = deal.pipeline
        .firstOrNull { it.id == deal.stageId }
        ?: EmployeeDealStage(
            deal.stageId,
            deal.stageTitle,
            deal.stageColor,
            deal.stagePosition,
            deal.stageFeatureKey,
        )

    return EmployeeDealRoomPreview(
        roomId = deal.employeeRoomId,
        clientRoomId = roomId,
        contractorName = contractorName,
        name = deal.name,
        stage = stage,
        pipeline = deal.pipeline.ifEmpty { listOf(stage) },
        caseId = caseId,
        leadNumber = leadNumber,
        clientName = clientName,
        clientPhone = clientPhone,
        clientMatrixUserId = clientMatrixUserId ?: "",
        clientAvatarMxc = clientAvatarMxc,
        contractorInn = contractorInn ?: "",
        equipmentNames = equipmentNames,
        assignedManager = assignedManager,
        createdAt = createdAt,
        unreadCount = unreadCount,
        timestamp = timestamp,
        commercialProposal = deal.commercialProposal,
        canArchive = canArchive,
    )
}
