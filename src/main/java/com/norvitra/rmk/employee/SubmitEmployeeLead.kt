package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

private suspend fun submitEmployeeLead(
    repository: EmployeeChatRepository,
    fullName: MutableState<String>,
    contractorInn: MutableState<String>,
    normalizedPhone: String,
    clientType: MutableState<String>,
    clientSource: MutableState<String>,
    leadSource: String,
    equipmentRequest: String,
    notes: MutableState<String>,
    directManagerMode: Boolean,
    onCreated: (EmployeeClientCasePreview) -> Unit,
    onError: MutableState<String>,
    saving: MutableState<Boolean>
) {
    // saving is cleared only on failure; on success it stays true and the created preview goes to
    // onCreated.
    runCatching {
        repository.createEmployeeLead(
            fullName = fullName.value,
            phone = normalizedPhone,
            contractorInn = contractorInn.value,
            leadSource = leadSource,
            equipmentRequest = equipmentRequest,
            clientType = clientType.value,
            clientSource = clientSource.value,
            notes = notes.value
        )
    }
        .onSuccess(onCreated)
        .onFailure {
            // The exception's own message wins; the fallback text depends on directManagerMode,
            // naming an application instead of a lead.
            onError.value = it.message ?: if (directManagerMode) {
                "Не удалось зарегистрировать заявку"
            } else {
                "Не удалось зарегистрировать лид"
            }
            saving.value = false
        }
}
