/*
 * Pairs a deal and its forecast payment with the date and amount to show.
 */
package com.norvitra.rmk.employee.analytics

import kotlinx.datetime.LocalDate

internal data class ManagerDisplayPayment(
    val deal: ManagerFinancialDeal,
    val source: ManagerForecastPayment,
    val date: LocalDate,
    val amount: Double,
)
