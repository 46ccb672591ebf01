/*
 * Holds the lead-creation payload as a kotlinx.serialization class, mapping snake_case JSON keys
 * onto camelCase properties.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with a null default may be missing from decoded input, while fullName, phone, leadSource
 * and equipmentRequest have no default and must be present.
 */
@Serializable
internal data class CoordinatorLeadCreateRequest(
    @SerialName("full_name") val fullName: String,
    val phone: String,
    @SerialName("contractor_inn") val contractorInn: String? = null,
    @SerialName("lead_source") val leadSource: String,
    @SerialName("equipment_request") val equipmentRequest: String,
    @SerialName("client_type") val clientType: String? = null,
    @SerialName("client_source") val clientSource: String? = null,
    val notes: String? = null,
)
