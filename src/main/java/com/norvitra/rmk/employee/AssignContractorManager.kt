/*
 * Asks the repository to assign a manager to one contractor, then patches the in-memory company
 * list and posts a notice.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

internal suspend fun assignContractorManager(
    repository: ContractorsRepository,
    company: ContractorCompany,
    option: ContractorManagerOption,
    companies: MutableState<List<ContractorCompany>>,
    notice: MutableState<ContractorNotice?>,
    assignmentSavingInn: MutableState<String?>,
) {
    runCatching { repository.assignManager(company, option) }
        .onSuccess { assigned ->
            companies.value = companies.value.map { if (it.inn == assigned.inn) assigned else it }
            notice.value = ContractorNotice("Контрагент распределён: ${option.fullName}", true)
        }
        .onFailure {
            notice.value =
                ContractorNotice(it.message ?: "Не удалось назначить менеджера", false)
        }
    // This is cleared on both outcomes, which ends the in-progress marker for that INN.
    assignmentSavingInn.value = null
}
