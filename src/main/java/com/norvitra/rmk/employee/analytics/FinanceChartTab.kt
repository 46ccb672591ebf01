/*
 * Chart tabs, each carrying the Russian label shown for it.
 */
package com.norvitra.rmk.employee.analytics

internal enum class FinanceChartTab(val label: String) {
    Cashflow("Поступления"),
    Period("Период")
}
