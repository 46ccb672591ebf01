/*
 * Holds one selectable manager, with its JSON fields in snake_case. Department defaults to null
 * when missing. avatarMxc is never serialized, so decoding always leaves it null.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class ContractorManagerOption(
    @SerialName("account_id") val accountId: String,
    @SerialName("full_name") val fullName: String,
    @SerialName("matrix_user_id") val matrixUserId: String,
    val department: EmployeeDepartment? = null,
    @Transient val avatarMxc: String? = null,
)
