/*
 * Groups an analytics result with a set of currency rates in one immutable value.
 */
package com.norvitra.rmk.employee.analytics

import com.norvitra.rmk.employee.deals.data.DealCurrencyRates

internal data class ManagerFinancialSnapshot(
    val analytics: ManagerFinancialAnalytics,
    val rates: DealCurrencyRates,
)
