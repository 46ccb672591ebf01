package com.norvitra.shared.messenger

/**
 * What a Matrix client needs to call the homeserver for one signed-in user.
 */
data class MatrixSession(
    val homeserverUrl: String,
    val accessToken: String,
    val userId: String,
)
