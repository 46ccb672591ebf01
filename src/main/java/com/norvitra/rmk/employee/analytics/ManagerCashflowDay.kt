/*
 * Groups one day's cashflow: a key, a date, an amount and its payments.
 */
package com.norvitra.rmk.employee.analytics

import kotlinx.datetime.LocalDate

internal data class ManagerCashflowDay(
    val key: String,
    val date: LocalDate,
    val amount: Double,
    val payments: List<ManagerDisplayPayment>,
)
