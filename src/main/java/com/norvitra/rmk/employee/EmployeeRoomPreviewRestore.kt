package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

private suspend fun restoreEmployeeClientCase(
    repository: EmployeeChatRepository,
    clientCase: EmployeeClientCasePreview,
    onClientCasesChanged: () -> Unit,
    restoring: MutableState<Boolean>,
    restorePending: MutableState<EmployeeClientCasePreview?>,
    restoreError: MutableState<String>
) {
    // Failure keeps restorePending set; only success clears it and notifies listeners.
    runCatching { repository.restoreClientCase(clientCase.caseId) }
        .onSuccess {
            restoring.value = false
            restorePending.value = null
            onClientCasesChanged()
        }
        .onFailure { error ->
            restoreError.value = error.message ?: "Не удалось восстановить"
            restoring.value = false
        }
}
