/*
 * Describes a currency for display by its code, symbol and title.
 */
package com.norvitra.rmk.employee.analytics

data class ManagerDisplayCurrency(
    val code: String,
    val symbol: String,
    val title: String,
)
