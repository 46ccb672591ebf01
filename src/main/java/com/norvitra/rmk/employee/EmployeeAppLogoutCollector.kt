/*
 * Runs the logout callback once for each Unit emitted by the collected flow.
 */
package com.norvitra.rmk.employee

import kotlinx.coroutines.flow.FlowCollector

internal class EmployeeAppLogoutCollector(
    private val onLogout: () -> Unit,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        onLogout()
    }
}
