/*
 * Holds one employee record whose properties map to snake_case JSON keys through
 * kotlinx.serialization; a missing department decodes as null.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * avatarMxc is skipped when encoding and always decodes to its null default.
 */
@Serializable
data class EmployeeDirectoryEntry(
    @SerialName("account_id") val accountId: String,
    @SerialName("full_name") val fullName: String,
    @SerialName("corporate_email") val corporateEmail: String,
    @SerialName("phone") val phone: String,
    @SerialName("matrix_user_id") val matrixUserId: String,
    @SerialName("department") val department: EmployeeDepartment? = null,
    // клиентское поле, не сериализуется
    @Transient val avatarMxc: String? = null,
)
