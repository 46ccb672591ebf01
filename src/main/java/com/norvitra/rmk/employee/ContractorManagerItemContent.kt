/*
 * Renders one manager row of a lazy list: it takes the option at index, counts the companies
 * assigned to it and passes both to ManagerFilterOption with a selection callback.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
internal fun LazyItemScope.ContractorManagerItemContent(
    index: Int,
    items: List<ContractorManagerOption>,
    companies: List<ContractorCompany>,
    selectedManager: ContractorManagerOption?,
    palette: ThemePalette,
    textColor: Color,
    chatRepository: EmployeeChatRepository,
    onSelected: (ContractorManagerOption) -> Unit,
    expanded: MutableState<Boolean>,
) {
    // index must lie within items, or the list access throws.
    val manager = items[index]
    // Number of companies that have this manager assigned
    val companyCount =
        companies.count { company -> company.managers.any { it.accountId == manager.accountId } }
    ManagerFilterOption(
        manager = manager,
        companyCount = companyCount,
        selected = selectedManager?.accountId == manager.accountId,
        palette = palette,
        textColor = textColor,
        chatRepository,
        onSelected = {
            onSelected(manager)
            expanded.value = false
        })
}
