package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class EmployeeCaseActivitiesCollector(
    private val clientCaseActivities: MutableState<Map<String, EmployeeCaseRoomActivity>>
) : FlowCollector<Map<String, EmployeeCaseRoomActivity>> {
    override suspend fun emit(value: Map<String, EmployeeCaseRoomActivity>) {
        // Each emission replaces the entire map, so keys absent from it disappear.
        clientCaseActivities.value = value
    }
}
