/*
 * Serializable account id and full name, read from the JSON keys account_id and full_name.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmployeeCaseAssignedManager(
    @SerialName("account_id") val accountId: String,
    @SerialName("full_name") val fullName: String,
)
