/*
 * Holds a contractor's company profile decoded from JSON via kotlinx.serialization.
 */
package com.norvitra.rmk.employee.deals.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so a missing key decodes to null rather than failing; okpo and
 * okved match their JSON keys unchanged.
 */
@Serializable
data class ContractorDadataProfile(
    @SerialName("full_name") val fullName: String? = null,
    @SerialName("opf_short") val opfShort: String? = null,
    val okpo: String? = null,
    val okved: String? = null,
    @SerialName("okved_name") val okvedName: String? = null,
    @SerialName("egrul_status") val egrulStatus: String? = null,
    @SerialName("registration_date") val registrationDate: String? = null,
    @SerialName("manager_name") val managerName: String? = null,
    @SerialName("manager_post") val managerPost: String? = null,
)
