/*
 * Collects a flow of room previews by writing each emitted list into a Compose state, replacing
 * the previous list.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class EmployeeRoomsCollector(
    private val rooms: MutableState<List<EmployeeRoomPreview>>
) : FlowCollector<List<EmployeeRoomPreview>> {
    override suspend fun emit(value: List<EmployeeRoomPreview>) {
        rooms.value = value
    }
}
