/*
 * Waits 250 ms, reloads the client cases, and on success stores them in the Compose state and
 * passes them to matrixClientCaseRoomsChanged.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun refreshClientCases(repository: EmployeeChatRepository, clientCases: MutableState<List<EmployeeClientCasePreview>>) {
    delay(250)
    val result = runCatching { repository.loadClientCases() }
    // On failure the error is dropped and the previous list stays in place.
    if (result.isSuccess) {
        val loaded = result.getOrThrow()
        clientCases.value = loaded
        repository.matrixClientCaseRoomsChanged(loaded)
    }
}
