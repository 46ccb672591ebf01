/*
 * Serializable payload naming a group, its topic, an optional avatar and member account IDs; only
 * avatarMxc has a default, null.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class EmployeeGroupCreateRequest(
    val name: String,
    val topic: String,
    @SerialName("avatar_url") val avatarMxc: String? = null,
    @SerialName("member_account_ids") val memberAccountIds: List<String>,
)
