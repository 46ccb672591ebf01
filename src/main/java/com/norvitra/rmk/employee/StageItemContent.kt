/*
 * Renders one stage of the deal pipeline as a lazy-list item, with background and border chosen by
 * where the stage sits relative to the current stage. The class takes the shared dialog state,
 * repository, coroutine scope and callbacks once. invoke is called per index and passes them
 * unchanged into DealPipelineDialogStageContent, together with the values it derives for that
 * stage. Every item reads the same expanded-stage state, so a stage shows as expanded only when
 * its id equals that shared value.
 */
package com.norvitra.rmk.employee

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.dp
import com.norvitra.rmk.employee.deals.model.EmployeeDealCard
import kotlinx.coroutines.CoroutineScope

class StageItemContent {
    private val items: List<EmployeeDealStage>
    /**
     * Position of the current stage in items: lower indexes are drawn as past and higher ones as
     * upcoming, while -1 marks no item as current or past.
     */
    private val currentIndex: Int
    private val palette: ThemePalette
    private val textColor: Color
    /**
     * Shared by every item built from this instance; writing another stage's id here expands that
     * stage instead.
     */
    private val expandedStageId: MutableState<String?>
    private val busy: Boolean
    /**
     * This contract state and the card, proposal and saving states below are not read in this
     * class and are only forwarded to the stage content.
     */
    private val latestContract: MutableState<GeneratedContractResponse?>
    private val loadingContract: MutableState<Boolean>
    private val error: MutableState<String?>
    private val scope: CoroutineScope
    private val repository: EmployeeChatRepository
    private val activeDeal: MutableState<EmployeeDealRoomPreview>
    private val editingCard: MutableState<EmployeeDealCard?>
    private val loadingCard: MutableState<Boolean>
    private val viewingProposal: MutableState<Boolean>
    private val viewDocument: (GeneratedDocument) -> Unit
    private val viewingContractFormat: MutableState<CommercialProposalDocumentFormat?>
    private val savingCard: MutableState<Boolean>
    private val onUpdated: (EmployeeClientCasePreview) -> Unit

    constructor(
        items: List<EmployeeDealStage>,
        currentIndex: Int,
        palette: ThemePalette,
        textColor: Color,
        expandedStageId: MutableState<String?>,
        busy: Boolean,
        latestContract: MutableState<GeneratedContractResponse?>,
        loadingContract: MutableState<Boolean>,
        error: MutableState<String?>,
        scope: CoroutineScope,
        repository: EmployeeChatRepository,
        activeDeal: MutableState<EmployeeDealRoomPreview>,
        editingCard: MutableState<EmployeeDealCard?>,
        loadingCard: MutableState<Boolean>,
        viewingProposal: MutableState<Boolean>,
        viewDocument: (GeneratedDocument) -> Unit,
        viewingContractFormat: MutableState<CommercialProposalDocumentFormat?>,
        savingCard: MutableState<Boolean>,
        onUpdated: (EmployeeClientCasePreview) -> Unit,
    ) {
        this.items = items
        this.currentIndex = currentIndex
        this.palette = palette
        this.textColor = textColor
        this.expandedStageId = expandedStageId
        this.busy = busy
        this.latestContract = latestContract
        this.loadingContract = loadingContract
        this.error = error
        this.scope = scope
        this.repository = repository
        this.activeDeal = activeDeal
        this.editingCard = editingCard
        this.loadingCard = loadingCard
        this.viewingProposal = viewingProposal
        this.viewDocument = viewDocument
        this.viewingContractFormat = viewingContractFormat
        this.savingCard = savingCard
        this.onUpdated = onUpdated
    }

    /**
     * Builds the item at index, which must be inside items or the lookup throws. Example with
     * currentIndex 2: index 2 is current, 0 and 1 are past, and 3 onward are upcoming.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val stage = items[index]
        val isCurrent = index == currentIndex
        val isPast = index < currentIndex
        val stageColor = stage.uiColor
        // Only these three behavior keys support a details panel; any other stage is passed
        // supportsDetails false.
        val expandable = stage.behaviorKey == "crm.initial_information" ||
            stage.behaviorKey == "crm.equipment_selection" ||
            stage.behaviorKey == "documents.contract"
        // Expansion depends only on matching the shared id and is computed even when the stage has
        // no details panel.
        val expanded = readExpandedStageId(expandedStageId) == stage.id
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .animateContentSize(),
            shape = RoundedCornerShape(16.dp),
            color = when {
                // The stage color at 14% opacity is blended over the palette background, which
                // yields an opaque tint.
                isCurrent -> stageColor.copy(alpha = .14f).compositeOver(
                    palette.background,
                )
                isPast -> {
                    // Past stages get a stronger tint, 30% on palettes with dark text and 22%
                    // otherwise; upcoming stages get the text color at only 3.5%.
                    val pastAlpha = if (palette.darkText) .30f else .22f
                    stageColor.copy(alpha = pastAlpha).compositeOver(palette.background)
                }
                else -> textColor.copy(alpha = .035f).compositeOver(palette.background)
            },
            border = BorderStroke(
                if (isCurrent) 2.dp else 1.dp,
                when {
                    // The current stage gets a 2dp border in the tap color, while past stages
                    // (rooms header at 72%) and upcoming stages (text color at 13%) get 1dp
                    // borders.
                    isCurrent -> palette.tapBorder
                    isPast -> palette.roomsHeader.copy(alpha = .72f)
                    else -> textColor.copy(alpha = .13f)
                },
            ),
        ) {
            // The stage content object is built and invoked at once with (), so it is created
            // again on each recomposition; isPast goes in as isPassed, and the stage color from
            // above is reused.
            DealPipelineDialogStageContent(
                supportsDetails = expandable,
                busy = busy,
                expandedStageId = expandedStageId,
                latestContract = latestContract,
                loadingContract = loadingContract,
                error = error,
                scope = scope,
                repository = repository,
                activeDeal = activeDeal,
                editingCard = editingCard,
                loadingCard = loadingCard,
                stage = stage,
                detailsExpanded = expanded,
                palette = palette,
                textColor = textColor,
                viewingProposal = viewingProposal,
                viewDocument = viewDocument,
                isCurrent = isCurrent,
                isPassed = isPast,
                index = index,
                viewingContractFormat = viewingContractFormat,
                savingCard = savingCard,
                onUpdated = onUpdated,
                stageColor = stageColor,
            )()
        }
    }
}
