/*
 * Forwards to the wrapped collector only those timeline updates whose room id equals the active
 * room, and drops the rest without buffering.
 */
package com.norvitra.rmk.employee

import com.norvitra.shared.messenger.MatrixTimelineUpdate

import kotlinx.coroutines.flow.FlowCollector

internal class RoomFilterCollector(
    private val downstream: FlowCollector<MatrixTimelineUpdate>,
    private val activeRoom: String,
) : FlowCollector<MatrixTimelineUpdate> {
    override suspend fun emit(value: MatrixTimelineUpdate) {
        if (value.roomId == activeRoom) downstream.emit(value)
    }
}
