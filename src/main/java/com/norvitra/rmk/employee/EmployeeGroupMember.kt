/*
 * Serializable view of one group member mapped from snake_case JSON; department is optional and
 * defaults to null, while isCreator and canRemove are required flags.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmployeeGroupMember(
    @SerialName("account_id") val accountId: String,
    @SerialName("full_name") val fullName: String,
    @SerialName("matrix_user_id") val matrixUserId: String,
    @SerialName("department") val department: EmployeeDepartment? = null,
    @SerialName("is_creator") val isCreator: Boolean,
    @SerialName("can_remove") val canRemove: Boolean,
)
