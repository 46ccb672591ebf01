/*
 * Holds one coordinator's analytics as a serializable record: identity fields, contractor and deal
 * counts, and an activity distribution, read from snake_case keys.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only department may be absent when decoding, falling back to null; every other key is required.
 */
@Serializable
data class CoordinatorAnalyticsManager(
    @SerialName("account_id") val accountId: String,
    @SerialName("full_name") val fullName: String,
    @SerialName("matrix_user_id") val matrixUserId: String,
    val department: EmployeeDepartment? = null,
    @SerialName("contractor_count") val contractorCount: Int,
    @SerialName("total_deal_count") val totalDealCount: Int,
    @SerialName("deals_last_12_months") val dealsLast12Months: Int,
    val activity: ContractorActivityDistribution
)
