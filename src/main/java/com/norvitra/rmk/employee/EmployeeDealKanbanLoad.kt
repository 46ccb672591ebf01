package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Waits briefly, then reloads the client cases shown on the board.
private suspend fun employeeDealKanbanLoad(
    repository: EmployeeChatRepository,
    clientCases: MutableState<List<EmployeeClientCasePreview>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // Pauses 250 ms before reloading; if the coroutine is cancelled during the pause, load never
    // runs.
    delay(250)
    load(
        repository,
        clientCases,
        loading,
        error
    )
}
