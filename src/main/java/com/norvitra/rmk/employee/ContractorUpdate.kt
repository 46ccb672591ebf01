/*
 * Saves contractor edits made in a dialog. It reads the current field states, builds a
 * ContractorUpdatePayload and sends it with the company to repository.update. The returned company
 * goes to onUpdated. A thrown failure becomes errorState's text, or a fixed message when the
 * exception carries none. savingState is reset to false afterwards in both cases.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

internal suspend fun updateContractorFromDialog(
    repository: ContractorsRepository,
    company: ContractorCompany,
    onUpdated: (ContractorCompany) -> Unit,
    legalNameState: MutableState<String>,
    kppState: MutableState<String>,
    ogrnState: MutableState<String>,
    legalAddressState: MutableState<String>,
    phoneState: MutableState<String>,
    clientTypeState: MutableState<String?>,
    notesState: MutableState<String>,
    errorState: MutableState<String>,
    savingState: MutableState<Boolean>
) {
    val result = runCatching {
        val legalName = legalNameState.value
        val kpp = kppState.value
        val ogrn = ogrnState.value
        val legalAddress = legalAddressState.value
        val phone = phoneState.value
        // A null or blank client type is sent as null; for example, "  " becomes null.
        val clientType = clientTypeState.value?.takeIf { it.isNotBlank() }
        // Notes are sent only when they differ from the saved ones.
        val notes = notesState.value.trim().takeIf { it != company.notes.trim() }
        repository.update(
            company,
            ContractorUpdatePayload(
                legalName = legalName,
                kpp = kpp,
                ogrn = ogrn,
                legalAddress = legalAddress,
                phone = phone,
                clientType = clientType,
                notes = notes
            )
        )
    }
    result.onSuccess { updated -> onUpdated(updated) }
    result.onFailure { error -> errorState.value = error.message ?: "Не удалось обновить контрагента" }
    savingState.value = false
}
