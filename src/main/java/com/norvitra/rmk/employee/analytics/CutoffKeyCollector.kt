package com.norvitra.rmk.employee.analytics

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Stores the key of the day at each emitted index, ignoring indices outside the list
private class CutoffKeyCollector(
    private val days: List<ManagerCashflowDay>,
    private val cutoffKey: MutableState<String>
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // A null or out-of-range index keeps the previous key. For example, index 5 with 3 days
        // changes nothing.
        if (value != null && value in days.indices) {
            cutoffKey.value = days[value].key
        }
    }
}
