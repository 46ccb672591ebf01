/*
 * Serializable JWT login body; callers usually pass only the token, because type and device
 * display name have defaults.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MatrixLoginPayload(
    val type: String = "org.matrix.login.jwt",
    val token: String,
    @SerialName("initial_device_display_name") val initialDeviceDisplayName: String = "RMK Сотрудник"
)
