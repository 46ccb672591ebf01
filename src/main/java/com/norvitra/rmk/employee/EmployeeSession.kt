package com.norvitra.rmk.employee

/**
 * desktopPassword defaults to empty, so it can be omitted.
 */
data class EmployeeSession(
    val accessToken: String,
    val deviceId: String,
    val userId: String,
    val homeserverUrl: String,
    val profile: EmployeeProfile,
    val desktopPassword: String = ""
)
