/*
 * Deserialized department record: the JSON key department_id maps to departmentId, and color stays
 * raw text.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmployeeDepartment(
    @SerialName("department_id") val departmentId: String,
    val name: String,
    val color: String,
)
