package com.norvitra.rmk.employee

import com.norvitra.shared.messenger.MatrixTimelineUpdate

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Passes on only the timeline updates of the active room. */
internal class RoomFilterFlow(
    private val upstream: Flow<MatrixTimelineUpdate>,
    private val activeRoom: String,
) : Flow<MatrixTimelineUpdate> {
    override suspend fun collect(collector: FlowCollector<MatrixTimelineUpdate>) {
        // Each collect wraps its own collector, so upstream is collected once per downstream
        // collection.
        upstream.collect(RoomFilterCollector(collector, activeRoom))
    }
}
