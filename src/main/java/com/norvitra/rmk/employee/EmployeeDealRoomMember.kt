/*
 * Holds one deal room member as serializable data, mapping snake_case JSON keys onto properties,
 * with an optional department and three membership flags.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only department has a default, so it alone may be missing when decoding; every other field must
 * appear.
 */
@Serializable
data class EmployeeDealRoomMember(
    @SerialName("account_id")
    val accountId: String,
    @SerialName("full_name")
    val fullName: String,
    @SerialName("matrix_user_id")
    val matrixUserId: String,
    val department: EmployeeDepartment? = null,
    @SerialName("is_required")
    val isRequired: Boolean,
    @SerialName("is_manual")
    val isManual: Boolean,
    @SerialName("can_remove")
    val canRemove: Boolean,
)
