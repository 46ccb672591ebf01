/*
 * Each collect wraps the collector in BooleanFilterCollector, then collects the source, so only
 * true values arrive.
 */
package com.norvitra.rmk.employee

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BooleanFilterFlow(private val source: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        source.collect(BooleanFilterCollector(collector))
}
