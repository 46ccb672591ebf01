/*
 * Serializable request body carrying one e-mail address in its email field.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.Serializable

@Serializable
data class EmployeePasswordEmailRequest(val email: String)
