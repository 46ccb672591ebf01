/*
 * Serializable manager record: decoding requires only account_id and name, while an absent
 * full_name or matrix_user_id becomes empty and an absent department becomes null.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ContractorManager(
    @SerialName("account_id") val accountId: String,
    val name: String,
    @SerialName("full_name") val fullName: String = "",
    @SerialName("matrix_user_id") val matrixUserId: String = "",
    val department: EmployeeDepartment? = null,
)
