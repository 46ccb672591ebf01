package com.norvitra.rmk.employee.deals.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both keys are required; decoding fails if either is missing.
 */
@Serializable
/**
 * Информация о менеджере подрядной организации, назначенном на кейс.
 */
data class CaseContractorManagerInfo(
    @SerialName("account_id") val accountId: String,
    @SerialName("full_name") val fullName: String,
)
