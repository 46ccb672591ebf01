/*
 * Returns a cashflow day's key string, for use as a key function.
 */
package com.norvitra.rmk.employee.analytics

private object CalendarItemKey : (ManagerCashflowDay) -> String {
    override fun invoke(day: ManagerCashflowDay): String = day.key
}
