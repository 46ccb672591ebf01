/*
 * Carries one phone string, serializable through kotlinx.serialization, for an update request.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.Serializable

@Serializable
internal data class EmployeePhoneUpdateRequest(
    val phone: String,
)
