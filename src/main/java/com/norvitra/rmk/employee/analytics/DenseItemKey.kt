/*
 * A key function that returns the given cashflow day's key unchanged.
 */
package com.norvitra.rmk.employee.analytics

private object DenseItemKey : (ManagerCashflowDay) -> String {
    override fun invoke(item: ManagerCashflowDay): String = item.key
}
