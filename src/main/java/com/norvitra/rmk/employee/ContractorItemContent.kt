package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope

/**
 * Item content for a lazy list of contractor companies. Each call renders the company at the given
 * index and passes the shared state holders on to its card.
 */
class ContractorItemContent(
    private val items: List<ContractorCompany>,
    private val palette: ThemePalette,
    private val textColor: Long,
    private val canAssignManager: Boolean,
    private val scope: CoroutineScope,
    private val repository: ContractorsRepository,
    private val chatRepository: EmployeeChatRepository?,
    private val onOpenClientChat: (ContractorCompany) -> Unit,
    private val managersDelegate: MutableState<List<ContractorManagerOption>?>,
    private val assignmentSavingInnDelegate: MutableState<String?>,
    private val companiesDelegate: MutableState<List<ContractorCompany>>,
    private val noticeDelegate: MutableState<ContractorNotice?>,
    private val editingCompanyDelegate: MutableState<ContractorCompany?>,
    private val chatOpeningInnDelegate: MutableState<String?>,
    private val warningScaleDelegate: State<Float>,
    private val warningAlphaDelegate: State<Float>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 1–2 of changed carry itemScope's status. When both are zero, composer.changed
        // decides: 4 means changed, 2 means unchanged.
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(itemScope)) 4 else 2
        }
        // Bits 4–5 (mask 48) carry index the same way: 32 means changed, 16 means unchanged.
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The body is skipped only when neither argument changed and the composer allows skipping.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // This throws if index is outside items, so the list's item count must match
            // items.size.
            val company = items[index]
            composer.startReplaceGroup(-1423503292)
            sourceInformation(composer, "CN(company)*639@22941L4952:Contractors.kt#w3zw9z")
            // The card is built once and then either wrapped in the warning frame or invoked
            // directly, so both branches show the same row.
            val companyRow = rememberComposableLambda(
                -104994816,
                true,
                ContractorCardLambda(
                    company,
                    canAssignManager,
                    palette,
                    textColor,
                    scope,
                    repository,
                    chatRepository,
                    onOpenClientChat,
                    managersDelegate,
                    assignmentSavingInnDelegate,
                    companiesDelegate,
                    noticeDelegate,
                    editingCompanyDelegate,
                    chatOpeningInnDelegate
                ),
                composer,
                54
            )
            // Companies without an assigned manager are shown inside a highlighted frame.
            if (!company.hasAssignedManagers) {
                composer.startReplaceGroup(-1418656195)
                sourceInformation(composer, "719@27982L387")
                // Reading scale and alpha here makes this item recompose on every frame of the
                // warning animation.
                UnassignedContractorFrame(
                    palette,
                    textColor,
                    warningScaleDelegate.value,
                    warningAlphaDelegate.value,
                    company.isNew,
                    companyRow,
                    composer,
                    0x30000 or ThemePalette.`$stable`
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-1418222598)
                sourceInformation(composer, "728@28431L6")
                companyRow.invoke(composer, 6)
                composer.endReplaceGroup()
            }
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing relevant changed, so the content emitted last time is kept.
            composer.skipToGroupEnd()
        }
    }
}
