package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

private suspend fun saveFullName(
    onUpdateFullName: suspend (String) -> Result<EmployeeProfile>,
    normalized: String,
    nameEditorOpen: MutableState<Boolean>,
    nameError: MutableState<String>,
    nameSaving: MutableState<Boolean>,
) {
    // Editor closes only on success; saving flag clears after either outcome, with fallback text
    // for null messages.
    onUpdateFullName(normalized)
        .onSuccess { nameEditorOpen.value = false }
        .onFailure { nameError.value = it.message ?: "Не удалось сохранить ФИО" }
    nameSaving.value = false
}
