/*
 * Builds one contractor card from shared screen state. It derives the assign permission, the
 * manager list and busy flags, then hands the card three callbacks: assign, edit and open chat.
 * The assign and chat callbacks share busy-INN slots with every other card. Each slot holds the
 * INN of the company whose job is running.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope

internal class ContractorCardSlot(
    private val company: ContractorCompany,
    private val canAssignManager: Boolean,
    private val palette: ThemePalette,
    private val textColor: Color,
    private val scope: CoroutineScope,
    private val repository: ContractorsRepository,
    private val chatRepository: EmployeeChatRepository?,
    private val onOpenClientChat: (EmployeeChatTarget) -> Unit,
    private val managers: MutableState<List<ContractorManagerOption>>,
    private val assignmentSavingInn: MutableState<String?>,
    private val companies: MutableState<List<ContractorCompany>>,
    private val notice: MutableState<ContractorNotice?>,
    private val editingCompany: MutableState<ContractorCompany?>,
    private val chatOpeningInn: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // A permitted user still gets no assignment option once the company has any assigned
        // manager.
        val canAssign = canAssignManager && !company.hasAssignedManagers
        val list = getManagers(managers)
        // True only on the card whose INN sits in the shared slot. Other cards read false while it
        // saves, though AssignManagerAction still ignores their clicks.
        val isAssignmentSaving = getAssignmentSaving(assignmentSavingInn) == company.inn
        // The keys leave out the MutableState holders, so the remembered action keeps the holders
        // it captured when first built for these keys.
        val onAssignManager: (ContractorManagerOption) -> Unit = remember(company, scope, repository) {
            AssignManagerAction(company, scope, assignmentSavingInn, repository, companies, notice)
        }
        val onEdit: () -> Unit = remember(company) { EditCompanyAction(company, editingCompany) }
        val isChatOpening = getChatOpeningInn(chatOpeningInn) == company.inn
        // Rebuilt when the chat repository changes, for example from null to ready, so the action
        // never keeps a stale repository.
        val onOpenChat: () -> Unit = remember(company, scope, chatRepository, onOpenClientChat) {
            OpenClientChatAction(company, scope, chatOpeningInn, chatRepository, onOpenClientChat, notice)
        }
        ContractorCard(company, canAssign, list, isAssignmentSaving, palette, textColor, onAssignManager, onEdit, chatRepository, isChatOpening, onOpenChat)
    }
}
