/*
 * Serializable request body carrying an employee's email and password for login.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.Serializable

@Serializable
data class EmployeeLoginRequest(
    val email: String,
    val password: String,
)
