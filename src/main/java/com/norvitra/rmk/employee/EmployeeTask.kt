/*
 * Holds one task record that kotlinx.serialization can encode and decode.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps snake_case keys to properties, and title and description keep their own names;
 * no field has a default, so decoding needs every key present.
 */
@Serializable
data class EmployeeTask(
    @SerialName("task_id") val taskId: String,
    @SerialName("recipient_role_key") val recipientRoleKey: String,
    @SerialName("task_type") val taskType: EmployeeTaskType,
    @SerialName("source_id") val sourceId: String,
    val title: String,
    val description: String,
    @SerialName("created_at") val createdAt: String,
)
