/*
 * Carries a new full name, serialized under the full_name key.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmployeeProfileUpdateRequest(
    @SerialName("full_name") val fullName: String
)
