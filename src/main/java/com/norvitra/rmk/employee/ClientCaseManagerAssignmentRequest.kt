/*
 * Serializable request body holding one manager account ID, written as JSON key
 * manager_account_id.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ClientCaseManagerAssignmentRequest(
    @SerialName("manager_account_id") val managerAccountId: String,
)
