/*
 * Carries one contractor lookup result, decoded by kotlinx.serialization, which maps the
 * snake_case JSON keys onto camelCase properties.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON missing assigned_manager decodes with null, but the other four keys are required.
 */
@Serializable
data class CoordinatorLeadContractorLookup(
    @SerialName("legal_name") val legalName: String,
    val inn: String,
    val exists: Boolean,
    @SerialName("manager_assignment_status") val managerAssignmentStatus: String,
    @SerialName("assigned_manager") val assignedManager: EmployeeCaseAssignedManager? = null,
)
