package com.norvitra.rmk.employee

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope

/**
 * Content of one contractor card. It derives the card's flags, builds its callbacks and passes
 * both to ContractorCard.
 */
internal class ContractorCardSlot(
    private val company: ContractorCompany,
    private val canAssignManager: Boolean,
    private val palette: ThemePalette,
    private val textColor: Long,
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
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C648@23477L1863,679@25383L28,682@25607L2229,640@22971L4896:Contractors.kt#w3zw9z")
        // When nothing this body reads has changed, the whole group is skipped instead of rebuilt.
        if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -104994816,
                    changed,
                    -1,
                    "com.norvitra.rmk.employee.ContractorsContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Contractors.kt:640)",
                )
            }
            // A company that already has assigned managers gets no assign control, even when the
            // user may assign.
            val canAssign = canAssignManager && !company.hasAssignedManagers
            val list = getManagers(managers)
            // Compared with this company's INN, so only the card being saved shows progress; every
            // other card sees false.
            val isAssignmentSaving = getAssignmentSaving(assignmentSavingInn) == company.inn
            sourceInformationMarkerStart(composer, -2115751353, "CC(remember):Contractors.kt#9igjgp")
            // Rebuilt only when company, scope or repository is a different instance. The
            // MutableState holders are not keys, so a kept action keeps the states it was built
            // with.
            val changedInstance = (((composer.changedInstance(company)) or composer.changedInstance(scope)) or composer.changedInstance(repository))
            var rememberedValue: Any? = composer.rememberedValue()
            if ((changedInstance || rememberedValue === Composer.Companion.Empty)) {
                val assignAction = AssignManagerAction(company, scope, assignmentSavingInn, repository, companies, notice)
                rememberedValue = assignAction
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onAssignManager = rememberedValue as (ContractorManagerOption) -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -2115692196, "CC(remember):Contractors.kt#9igjgp")
            // Keyed on company alone; editingCompany does not take part in the check.
            val changedInstance2 = composer.changedInstance(company)
            var rememberedValue2: Any? = composer.rememberedValue()
            if ((changedInstance2 || rememberedValue2 === Composer.Companion.Empty)) {
                val editAction = EditCompanyAction(company, editingCompany)
                rememberedValue2 = editAction
                composer.updateRememberedValue(rememberedValue2)
            }
            @Suppress("UNCHECKED_CAST")
            val onEdit = rememberedValue2 as () -> Unit
            sourceInformationMarkerEnd(composer)
            // Same INN check as the assignment flag: only this card shows its chat as opening.
            val isChatOpening = getChatOpeningInn(chatOpeningInn) == company.inn
            sourceInformationMarkerStart(composer, -2115682827, "CC(remember):Contractors.kt#9igjgp")
            // The chat action also depends on chatRepository and onOpenClientChat, so a repository
            // that becomes available, or a new callback, replaces it.
            val changedInstance3 = ((((composer.changedInstance(company)) or composer.changedInstance(scope)) or
                composer.changedInstance(
                    chatRepository,
                )) or
                composer.changed(onOpenClientChat))
            var rememberedValue3: Any? = composer.rememberedValue()
            if ((changedInstance3 || rememberedValue3 === Composer.Companion.Empty)) {
                val openChatAction = OpenClientChatAction(company, scope, chatOpeningInn, chatRepository, onOpenClientChat, notice)
                rememberedValue3 = openChatAction
                composer.updateRememberedValue(rememberedValue3)
            }
            @Suppress("UNCHECKED_CAST")
            val onOpenChat = rememberedValue3 as () -> Unit
            sourceInformationMarkerEnd(composer)

            ContractorCard(
                company,
                canAssign,
                list,
                isAssignmentSaving,
                palette,
                textColor,
                onAssignManager,
                onEdit,
                chatRepository,
                isChatOpening,
                onOpenChat,
                composer,
                (ThemePalette.`$stable` shl 12) or (EmployeeChatRepository.`$stable` shl 24),
                0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
