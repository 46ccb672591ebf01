/*
 * JSON body carrying only the chosen manager's account id, under the key "manager_account_id".
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ContractorManagerSelectionPayload(
    @SerialName("manager_account_id") val managerAccountId: String,
)
