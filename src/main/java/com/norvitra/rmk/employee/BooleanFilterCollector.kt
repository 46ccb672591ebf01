/*
 * Sits between a flow and its collector; false values return immediately without reaching the
 * downstream.
 */
package com.norvitra.rmk.employee

import kotlinx.coroutines.flow.FlowCollector

// Forwards only true values downstream.
class BooleanFilterCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) downstream.emit(value)
    }
}
