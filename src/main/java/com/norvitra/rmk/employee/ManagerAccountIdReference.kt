/*
 * Key function that identifies a manager by its accountId string.
 */
package com.norvitra.rmk.employee

internal object ManagerAccountIdReference :
    (CoordinatorAnalyticsManager) -> String {
    override fun invoke(manager: CoordinatorAnalyticsManager): String =
        manager.accountId
}
