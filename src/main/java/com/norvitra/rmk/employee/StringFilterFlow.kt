/*
 * Each collect wraps the collector in StringFilterCollector, turning a nullable-string flow into a
 * non-null one.
 */
package com.norvitra.rmk.employee

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StringFilterFlow(private val source: Flow<String?>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) =
        source.collect(StringFilterCollector(collector))
}
