package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The homeserver's answer to /_matrix/client/v3/login.
 */
@Serializable
data class MatrixSessionResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("user_id") val userId: String,
)
