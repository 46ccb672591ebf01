package com.norvitra.rmk.employee

import kotlinx.serialization.Serializable

/**
 * message is the server's text for the user, shown as it is.
 */
@Serializable
data class EmployeePasswordEmailResponse(val message: String)
