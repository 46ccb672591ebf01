/*
 * Narrows String? to String: null values are dropped, so the downstream collector never receives
 * null.
 */
package com.norvitra.rmk.employee

import kotlinx.coroutines.flow.FlowCollector

// Forwards only non-null strings downstream.
class StringFilterCollector(private val downstream: FlowCollector<String>) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) downstream.emit(value)
    }
}
