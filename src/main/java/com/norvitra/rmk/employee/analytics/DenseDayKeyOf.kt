/*
 * Returns a cashflow day's key string, usable as a key function.
 */
package com.norvitra.rmk.employee.analytics

private object DenseDayKeyOf : (ManagerCashflowDay) -> String {
    override fun invoke(day: ManagerCashflowDay): String = day.key
}
