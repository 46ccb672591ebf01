/*
 * Draws one row of a lazy contractor list. For the company at the given index it builds a
 * ContractorCardSlot, wiring in the shared repositories, callbacks and mutable screen state. It
 * then draws that card either directly or inside UnassignedContractorFrame. Every row receives the
 * same state holders, so saving, notices, editing and chat opening started from one card are
 * visible across the whole list.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope

internal class ContractorItemContent(
    private val items: List<ContractorCompany>,
    private val palette: ThemePalette,
    private val textColor: Color,
    private val canAssignManager: Boolean,
    private val scope: CoroutineScope,
    private val repository: ContractorsRepository,
    private val chatRepository: EmployeeChatRepository?,
    private val onOpenClientChat: (EmployeeChatTarget) -> Unit,
    private val managersState: MutableState<List<ContractorManagerOption>>,
    private val assignmentSavingInnState: MutableState<String?>,
    private val companiesState: MutableState<List<ContractorCompany>>,
    private val noticeState: MutableState<ContractorNotice?>,
    private val editingCompanyState: MutableState<ContractorCompany?>,
    private val chatOpeningInnState: MutableState<String?>,
    private val warningScaleState: State<Float>,
    private val warningAlphaState: State<Float>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
        val company = items[index]
        val companyRow = ContractorCardSlot(
            company,
            canAssignManager,
            palette,
            textColor,
            scope,
            repository,
            chatRepository,
            onOpenClientChat,
            managersState,
            assignmentSavingInnState,
            companiesState,
            noticeState,
            editingCompanyState,
            chatOpeningInnState
        )
        // Companies without an assigned manager are shown inside a highlighted frame.
        if (!company.hasAssignedManagers) {
            // The warning scale and alpha values are read during composition, so this row
            // recomposes whenever those animated values change; isNew is passed to the frame as
            // well.
            UnassignedContractorFrame(
                palette,
                textColor,
                warningScaleState.value,
                warningAlphaState.value,
                company.isNew,
            ) { companyRow() }
        } else {
            companyRow()
        }
    }
}
