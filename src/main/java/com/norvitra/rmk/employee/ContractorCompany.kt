/*
 * Holds one contractor company's details as a kotlinx.serialization model; snake_case JSON keys
 * map to properties through @SerialName, and unannotated properties use their Kotlin names.
 */
package com.norvitra.rmk.employee

import com.norvitra.rmk.employee.deals.data.ContractorDadataProfile
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs only the first eight properties; any absent later key takes its default: null, an
 * empty string, false, Unassigned, an empty list or an empty ContractorDadataProfile.
 */
@Serializable
data class ContractorCompany(
    @SerialName("contractor_id")
    val contractorId: String,
    @SerialName("legal_name")
    val legalName: String,
    val inn: String,
    val kpp: String,
    val ogrn: String,
    @SerialName("legal_address")
    val legalAddress: String,
    val phone: String,
    @SerialName("client_type")
    val clientType: String? = null,
    @SerialName("client_source")
    val clientSource: String? = null,
    val notes: String = "",
    val contact: ContractorClientContact? = null,
    @SerialName("is_new")
    val isNew: Boolean = false,
    @SerialName("manager_assignment_status")
    val managerAssignmentStatus: ContractorManagerAssignmentStatus = ContractorManagerAssignmentStatus.Unassigned,
    val managers: List<ContractorManager> = emptyList(),
    @SerialName("is_mine")
    val isMine: Boolean = false,
    val dadata: ContractorDadataProfile = ContractorDadataProfile(),
)
