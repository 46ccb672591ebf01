package com.norvitra.rmk.employee

import kotlinx.coroutines.delay

internal suspend fun refreshEmployeeDirectory(change: EmployeeDirectoryChange, repository: EmployeeChatRepository) {
    delay(300)
    // Retry until loaded, doubling the pause each time up to 30 seconds.
    var delayMs = 1_000L
    // No retry limit; only cancellation ends a failing loop.
    while (true) {
        val result = runCatching { repository.loadEmployeeDirectory() }
        if (result.isSuccess) {
            repository.updateEmployeeDirectory(result.getOrThrow())
            break
        }
        delay(delayMs)
        // Pauses go 1, 2, 4, 8, 16, then 30 s.
        delayMs = (delayMs * 2).coerceAtMost(30_000L)
    }
}
