/*
 * Holds one contractor row of analytics data: the contractor's identity, its assigned manager,
 * deal recency and deal counts, and an activity band, mapped to snake_case keys through
 * kotlinx.serialization.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * inn keeps its property name as its key. lastDealAt and daysSinceLastDeal decode as null when
 * absent, and the 30- and 90-day counts decode as 0. Every other field must be present, and
 * timestamps stay unparsed strings.
 */
@Serializable
data class CoordinatorAnalyticsContractor(
    @SerialName("contractor_id")
    val contractorId: String,
    val inn: String,
    @SerialName("legal_name")
    val legalName: String,
    @SerialName("manager_account_id")
    val managerAccountId: String,
    @SerialName("manager_full_name")
    val managerFullName: String,
    @SerialName("assigned_at")
    val assignedAt: String,
    @SerialName("last_deal_at")
    val lastDealAt: String? = null,
    @SerialName("days_since_last_deal")
    val daysSinceLastDeal: Int? = null,
    @SerialName("total_deal_count")
    val totalDealCount: Int,
    @SerialName("deals_30_days")
    val deals30Days: Int = 0,
    @SerialName("deals_90_days")
    val deals90Days: Int = 0,
    @SerialName("deals_last_12_months")
    val dealsLast12Months: Int,
    @SerialName("activity_band")
    val activityBand: ContractorActivityBand,
)
