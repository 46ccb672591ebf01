/*
 * Lists the kinds of employee task, each read from and written to JSON as the snake_case string in
 * its @SerialName rather than its Kotlin name.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class EmployeeTaskType {
    @SerialName("unassigned_lead") UnassignedLead,
    @SerialName("unassigned_contractor") UnassignedContractor,
    @SerialName("collect_contractor_information") CollectContractorInformation,
    @SerialName("prepare_commercial_proposal") PrepareCommercialProposal,
    @SerialName("prepare_contract") PrepareContract
}
