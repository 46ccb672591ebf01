/*
 * Sends a new contractor built from the form's current field values to the repository and reports
 * the outcome through the callback and the passed state holders.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

internal suspend fun addContractorSubmit(
    repository: ContractorsRepository, onCreated: (ContractorCompany) -> Unit,
    legalName: MutableState<String>, inn: MutableState<String>, kpp: MutableState<String>,
    ogrn: MutableState<String>, legalAddress: MutableState<String>, phone: MutableState<String>,
    error: MutableState<String>, saving: MutableState<Boolean>,
) {
    // Any throwable from create is caught here, so a failure appears only as text in error.
    runCatching {
        repository.create(
            ContractorCreatePayload(
                legalName = legalName.value, inn = inn.value, kpp = kpp.value,
                ogrn = ogrn.value, legalAddress = legalAddress.value, phone = phone.value,
            )
        )
    }.onSuccess { onCreated(it) }.onFailure {
        error.value = it.message ?: "Не удалось добавить компанию"
    }
    // This runs after both success and failure, so saving is cleared whichever way create ended.
    saving.value = false
}
