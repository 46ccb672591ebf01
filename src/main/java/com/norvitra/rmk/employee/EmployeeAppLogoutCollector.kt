package com.norvitra.rmk.employee

import kotlinx.coroutines.flow.FlowCollector

private class EmployeeAppLogoutCollector(
    private val onLogout: () -> Unit,
) : FlowCollector<Unit> {
    /**
     * Each emission calls onLogout; the Unit value carries no data.
     */
    override suspend fun emit(value: Unit) {
        onLogout()
    }
}
