/*
 * Holds a single account id, whose serialized field name is account_id.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
data class EmployeeGroupMemberUpdateRequest(
    @SerialName("account_id") val accountId: String
)
