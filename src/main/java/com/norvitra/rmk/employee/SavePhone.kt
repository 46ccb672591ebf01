package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

private suspend fun savePhone(
    onUpdatePhone: suspend (String) -> Result<EmployeeProfile>,
    editedPhone: MutableState<String>,
    phoneEditorOpen: MutableState<Boolean>,
    phoneError: MutableState<String>,
    phoneSaving: MutableState<Boolean>,
) {
    // Sends the phone exactly as edited; editor closes only on success, and the saving flag clears
    // either way.
    onUpdatePhone(editedPhone.value)
        .onSuccess { phoneEditorOpen.value = false }
        .onFailure { phoneError.value = it.message ?: "Не удалось сохранить телефон" }
    phoneSaving.value = false
}
