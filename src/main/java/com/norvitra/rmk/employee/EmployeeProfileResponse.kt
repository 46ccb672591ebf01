/*
 * Decodes a profile from JSON, mapping snake_case keys onto properties.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * account_id and phone have no defaults, so decoding fails if either is missing; other absent keys
 * fall back to null, empty lists or false.
 */
@Serializable
data class EmployeeProfileResponse(
    @SerialName("account_id") val accountId: String,
    @SerialName("phone") val phone: String,
    @SerialName("corporate_email") val corporateEmail: String? = null,
    @SerialName("full_name") val fullName: String? = null,
    @SerialName("roles") val roles: List<WorkRoleResponse> = emptyList(),
    @SerialName("permissions") val permissions: List<String> = emptyList(),
    @SerialName("name_confirmed") val nameConfirmed: Boolean = false,
    @SerialName("phone_confirmed") val phoneConfirmed: Boolean = false,
    @SerialName("manager_code") val managerCode: String? = null
)
