/*
 * Closes up to six nullable repositories when the Compose disposable effect that returned this
 * object is disposed.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.DisposableEffectResult

import com.norvitra.rmk.employee.analytics.ManagerFinancialRepository

/**
 * Each repository may be null; the safe calls skip those, so only repositories that exist get
 * closed.
 */
internal class EmployeeAppDisposable(
    private val chatRepository: EmployeeChatRepository?,
    private val contractorsRepository: ContractorsRepository?,
    private val catalogRepository: CatalogRepository?,
    private val employeeTasksRepository: EmployeeTasksRepository?,
    private val coordinatorAnalyticsRepository: CoordinatorAnalyticsRepository?,
    private val managerFinancialRepository: ManagerFinancialRepository?,
) : DisposableEffectResult {
    /**
     * Closes in declared order; a throwing close stops the rest.
     */
    override fun dispose() {
        chatRepository?.close()
        contractorsRepository?.close()
        catalogRepository?.close()
        employeeTasksRepository?.close()
        coordinatorAnalyticsRepository?.close()
        managerFinancialRepository?.close()
    }
}
