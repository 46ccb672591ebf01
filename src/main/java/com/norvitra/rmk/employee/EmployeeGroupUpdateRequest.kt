/*
 * Serializable body for updating a group's name, topic and optional avatar, sent as avatar_url.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class EmployeeGroupUpdateRequest(
    val name: String,
    val topic: String,
    @SerialName("avatar_url")
    val avatarMxc: String? = null,
)
