package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class ReadMarkerCollector(
    private val repository: EmployeeChatRepository,
    private val activeRoom: String,
    private val lastSubmittedReadEventIdState: MutableState<String?>,
) : FlowCollector<String?> {
    // Marks an event as read only when it differs from the last one submitted.
    override suspend fun emit(value: String?) {
        if (value == null || value == lastSubmittedReadEventIdState.value) return
        repository.markRead(activeRoom, value)
        // Recorded only after markRead returns, so a throwing call lets the same id be submitted
        // again.
        lastSubmittedReadEventIdState.value = value
    }
}
