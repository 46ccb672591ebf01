package com.norvitra.rmk.employee

import androidx.compose.animation.AnimatedVisibilityKt
import androidx.compose.foundation.BackgroundKt
import androidx.compose.foundation.BorderStrokeKt
import androidx.compose.foundation.ClickableKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRightKt
import androidx.compose.material.icons.filled.KeyboardArrowDownKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.SurfaceKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnitKt

import com.norvitra.rmk.employee.deals.model.EmployeeDealCard

import kotlinx.coroutines.CoroutineScope

/**
 * Content of one stage card in the deal pipeline dialog. It holds every value the card reads,
 * including the shared dialog states that its header, details and proposal handlers write back to.
 */
internal class DealPipelineDialogStageContent : Function2<Composer, Int, Unit> {
    constructor(supportsDetails: Boolean, busy: Boolean, expandedStageId: MutableState<String>, latestContract: MutableState<GeneratedContractResponse?>, loadingContract: MutableState<Boolean>, error: MutableState<String>, scope: CoroutineScope, repository: EmployeeChatRepository?, activeDeal: MutableState<EmployeeDealRoomPreview>, editingCard: MutableState<EmployeeDealCard?>, loadingCard: MutableState<Boolean>, stage: EmployeeDealStage, detailsExpanded: Boolean, palette: ThemePalette, textColor: Long, viewingProposal: MutableState<Boolean>, viewDocument: Function1<GeneratedDocument?, Unit>, isCurrent: Boolean, isPassed: Boolean, index: Int, viewingContractFormat: MutableState<CommercialProposalDocumentFormat?>, savingCard: MutableState<Boolean>, onUpdated: Function1<EmployeeClientCasePreview?, Unit>, stageColor: Long) {
        this.supportsDetails = supportsDetails
        this.busy = busy
        this.expandedStageId = expandedStageId
        this.latestContract = latestContract
        this.loadingContract = loadingContract
        this.error = error
        this.scope = scope
        this.repository = repository
        this.activeDeal = activeDeal
        this.editingCard = editingCard
        this.loadingCard = loadingCard
        this.stage = stage
        this.detailsExpanded = detailsExpanded
        this.palette = palette
        this.textColor = textColor
        this.viewingProposal = viewingProposal
        this.viewDocument = viewDocument
        this.isCurrent = isCurrent
        this.isPassed = isPassed
        this.index = index
        this.viewingContractFormat = viewingContractFormat
        this.savingCard = savingCard
        this.onUpdated = onUpdated
        this.stageColor = stageColor
    }

    override fun invoke(composer: Composer, changed: Int) {
        // Bit 1 of changed clear with bits 0–1 equal to 2 means no input changed, so the composer
        // may skip the whole card and keep the previous nodes. Any other value forces the body to
        // run again.
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            // Outer box: the stage card with a colored stripe laid over its left edge
            val outerBoxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion_2.getTopStart(), false)
            // The composite key hash is read before the node is started, so each node stores the
            // key of its own position in the tree.
            val outerBoxKeyHash = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
            val outerBoxLocals = composer.currentCompositionLocalMap
            val outerBoxModifier = ComposedModifierKt.materializeModifier(composer, Modifier.Companion_2)
            val outerBoxFactory = ComposeUiNode.Companion_2.getConstructor()
            // Layout nodes can only be emitted under a UI-node applier. Any other applier fails
            // here before a node is created.
            if (composer.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            // On first composition a new node is created. On recomposition the existing node at
            // this slot is reused and only its properties are updated below.
            if (composer.inserting) {
                composer.createNode(outerBoxFactory)
            } else {
                composer.useNode()
            }
            val outerBoxUpdater = Updater.constructor_impl(composer)
            Updater.set_impl_2(outerBoxUpdater, outerBoxPolicy, ComposeUiNode.Companion_2.getSetMeasurePolicy())
            Updater.set_impl_2(outerBoxUpdater, outerBoxLocals, ComposeUiNode.Companion_2.getSetResolvedCompositionLocals())
            Updater.set_impl_2(outerBoxUpdater, outerBoxKeyHash, ComposeUiNode.Companion_2.getSetCompositeKeyHash())
            Updater.reconcile_impl(outerBoxUpdater, ComposeUiNode.Companion_2.getApplyOnDeactivatedNodeAssertion())
            Updater.set_impl_2(outerBoxUpdater, outerBoxModifier, ComposeUiNode.Companion_2.getSetModifier())
            val outerBoxScope = BoxScopeInstance

            // Content column, shifted right past the stripe
            val contentModifier = PaddingKt.`padding_qDBjuR0$default`(Modifier.Companion_2, Dp.constructor_impl(5.0f), 0.0f, 0.0f, 0.0f, 14, null)
            val contentPolicy = ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment.Companion_2.getStart(), composer, 0)
            val contentKeyHash = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
            val contentLocals = composer.currentCompositionLocalMap
            val contentMaterialized = ComposedModifierKt.materializeModifier(composer, contentModifier)
            val contentFactory = ComposeUiNode.Companion_2.getConstructor()
            if (composer.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(contentFactory)
            } else {
                composer.useNode()
            }
            val contentUpdater = Updater.constructor_impl(composer)
            Updater.set_impl_2(contentUpdater, contentPolicy, ComposeUiNode.Companion_2.getSetMeasurePolicy())
            Updater.set_impl_2(contentUpdater, contentLocals, ComposeUiNode.Companion_2.getSetResolvedCompositionLocals())
            Updater.set_impl_2(contentUpdater, contentKeyHash, ComposeUiNode.Companion_2.getSetCompositeKeyHash())
            Updater.reconcile_impl(contentUpdater, ComposeUiNode.Companion_2.getApplyOnDeactivatedNodeAssertion())
            Updater.set_impl_2(contentUpdater, contentMaterialized, ComposeUiNode.Companion_2.getSetModifier())
            val contentColumnScope = ColumnScopeInstance

            // Header row; clickable only when the stage has details and nothing is in progress
            val headerBaseModifier = SizeKt.`fillMaxWidth$default`(Modifier.Companion_2, 0.0f, 1, null)
            // The header takes taps only when the stage has details to show and no operation is
            // running. With busy true it stays inert even for expandable stages.
            val headerClickable = supportsDetails && !busy
            // Any change in a value the handler captures rebuilds it. Otherwise the remembered
            // lambda would keep acting on an old stage, scope or repository.
            val headerClickInvalid = composer.changed(busy) or composer.changed(expandedStageId) or composer.changed(latestContract) or
                composer.changed(loadingContract) or composer.changed(error) or composer.changedInstance(scope) or
                composer.changedInstance(repository) or composer.changed(activeDeal) or composer.changed(editingCard) or
                composer.changed(loadingCard) or composer.changedInstance(stage)
            var onHeaderClick = composer.rememberedValue()
            // Empty marks the first composition, when nothing has been remembered in this slot
            // yet.
            if (headerClickInvalid || onHeaderClick === Composer.Companion_2.getEmpty()) {
                onHeaderClick = DealPipelineStageHeaderClick(stage, busy, scope, expandedStageId, latestContract, loadingContract, error, repository, activeDeal, editingCard, loadingCard)
                composer.updateRememberedValue(onHeaderClick)
            }
            // Clickable comes before padding in the chain, so the tap and ripple area covers the
            // 12dp by 11dp padding as well as the row content.
            @Suppress("UNCHECKED_CAST")
            val headerModifier = PaddingKt.padding_VpY3zN4(
                ClickableKt.`clickable_oSLSa3U$default`(headerBaseModifier, headerClickable, null, null, null, onHeaderClick as () -> Unit, 14, null),
                Dp.constructor_impl(12.0f), Dp.constructor_impl(11.0f)
            )
            val centerVertically = Alignment.Companion_2.getCenterVertically()
            val headerPolicy = RowKt.rowMeasurePolicy(Arrangement.Start, centerVertically, composer, 48)
            val headerKeyHash = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
            val headerLocals = composer.currentCompositionLocalMap
            val headerMaterialized = ComposedModifierKt.materializeModifier(composer, headerModifier)
            val headerFactory = ComposeUiNode.Companion_2.getConstructor()
            if (composer.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(headerFactory)
            } else {
                composer.useNode()
            }
            val headerUpdater = Updater.constructor_impl(composer)
            Updater.set_impl_2(headerUpdater, headerPolicy, ComposeUiNode.Companion_2.getSetMeasurePolicy())
            Updater.set_impl_2(headerUpdater, headerLocals, ComposeUiNode.Companion_2.getSetResolvedCompositionLocals())
            Updater.set_impl_2(headerUpdater, headerKeyHash, ComposeUiNode.Companion_2.getSetCompositeKeyHash())
            Updater.reconcile_impl(headerUpdater, ComposeUiNode.Companion_2.getApplyOnDeactivatedNodeAssertion())
            Updater.set_impl_2(headerUpdater, headerMaterialized, ComposeUiNode.Companion_2.getSetModifier())
            // Current is tested before passed for the marker fill, border and labels. A stage
            // flagged as both is drawn as current. Upcoming stages blend text color at 10% alpha
            // over the background, giving an opaque faint fill rather than a see-through one.
            val headerRowScope = RowScopeInstance

            // Round stage marker: filled for current and passed stages, faint for upcoming ones
            SurfaceKt.Surface_T9BRK9s(
                SizeKt.size_3ABfNKs(Modifier.Companion_2, Dp.constructor_impl(32.0f)),
                RoundedCornerShapeKt.getCircleShape(),
                if (!isCurrent && !isPassed) ColorKt.compositeOver__OWjLjI(Color.`copy_wmQWz5c$default`(textColor, 0.1f, 0.0f, 0.0f, 0.0f, 14, null), palette.getBackground_0d7_KjU())
                else if (isCurrent) palette.getTapBorder_0d7_KjU() else palette.getRoomsHeader_0d7_KjU(),
                0L, 0.0f, 0.0f,
                BorderStrokeKt.BorderStroke_cXLIe8U(
                    Dp.constructor_impl(1.0f),
                    if (isCurrent) palette.getTapBorder_0d7_KjU()
                    else if (isPassed) palette.getRoomsHeader_0d7_KjU()
                    else Color.`copy_wmQWz5c$default`(textColor, 0.18f, 0.0f, 0.0f, 0.0f, 14, null)
                ),
                ComposableLambdaKt.rememberComposableLambda(1262880787, true, DealPipelineStageMarker(isPassed, palette, index, isCurrent, textColor), composer, 54),
                composer, 12582918, 56
            )

            // Title and status column
            val titleModifier = PaddingKt.`padding_qDBjuR0$default`(RowScope.`weight$default`(headerRowScope, Modifier.Companion_2, 1.0f, false, 2, null), Dp.constructor_impl(11.0f), 0.0f, 0.0f, 0.0f, 14, null)
            // Weight 1 gives the title column all width the marker and the optional icon leave,
            // which keeps the icon at the row's end.
            val titlePolicy = ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment.Companion_2.getStart(), composer, 0)
            val titleKeyHash = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
            val titleLocals = composer.currentCompositionLocalMap
            val titleMaterialized = ComposedModifierKt.materializeModifier(composer, titleModifier)
            val titleFactory = ComposeUiNode.Companion_2.getConstructor()
            if (composer.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(titleFactory)
            } else {
                composer.useNode()
            }
            val titleUpdater = Updater.constructor_impl(composer)
            Updater.set_impl_2(titleUpdater, titlePolicy, ComposeUiNode.Companion_2.getSetMeasurePolicy())
            Updater.set_impl_2(titleUpdater, titleLocals, ComposeUiNode.Companion_2.getSetResolvedCompositionLocals())
            Updater.set_impl_2(titleUpdater, titleKeyHash, ComposeUiNode.Companion_2.getSetCompositeKeyHash())
            Updater.reconcile_impl(titleUpdater, ComposeUiNode.Companion_2.getApplyOnDeactivatedNodeAssertion())
            Updater.set_impl_2(titleUpdater, titleMaterialized, ComposeUiNode.Companion_2.getSetModifier())
            // Title text is 12sp on a 16sp line height. The current stage is set in Black weight
            // and the others in SemiBold.
            TextKt.Text_Nvy7gAk(
                stage.title, null, textColor, null, TextUnitKt.getSp(12), null,
                if (isCurrent) FontWeight.Black else FontWeight.SemiBold, null, 0L, null, null,
                TextUnitKt.getSp(16), 0, false, 0, 0, null, null, composer, 24576, 48, 260010
            )
            // Three fixed status labels, picked with the same current-before-passed order as the
            // marker.
            val statusText = if (isCurrent) "\u0422\u0435\u043a\u0443\u0449\u0438\u0439 \u044d\u0442\u0430\u043f"
                else if (isPassed) "\u041f\u0440\u043e\u0439\u0434\u0435\u043d\u043e"
                else "\u0412\u043f\u0435\u0440\u0435\u0434\u0438"
            // Passed stages get text color at 64% alpha and upcoming ones 42%, so finished steps
            // read stronger than future ones.
            val statusColor = if (isCurrent) {
                palette.getTapBorder_0d7_KjU()
            } else if (isPassed) {
                Color.`copy_wmQWz5c$default`(textColor, 0.64f, 0.0f, 0.0f, 0.0f, 14, null)
            } else {
                Color.`copy_wmQWz5c$default`(textColor, 0.42f, 0.0f, 0.0f, 0.0f, 14, null)
            }
            TextKt.Text_Nvy7gAk(
                statusText,
                PaddingKt.`padding_qDBjuR0$default`(Modifier.Companion_2, 0.0f, Dp.constructor_impl(3.0f), 0.0f, 0.0f, 13, null),
                statusColor, null, TextUnitKt.getSp(10), null, FontWeight.Bold, null, 0L, null, null, 0L, 0, false,
                0, 0, null, null, composer, 1597488, 0, 262056
            )
            // Closes the title column. Each endNode must pair with the latest startReusableNode,
            // in reverse order of opening.
            composer.endNode()

            if (supportsDetails) {
                // Both branches open a group with its own key, even the empty one. This lets the
                // composer tell them apart when supportsDetails flips, instead of reusing the
                // icon's slots for nothing.
                composer.startReplaceGroup(1878364677)
                val expandIcon = if (detailsExpanded) KeyboardArrowDownKt.getKeyboardArrowDown(Icons.Default)
                    else ChevronRightKt.getChevronRight(Icons.Default)
                val expandDescription = if (detailsExpanded)
                    "\u0421\u0432\u0435\u0440\u043d\u0443\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435 \u044d\u0442\u0430\u043f\u0430"
                    else "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435 \u044d\u0442\u0430\u043f\u0430"
                IconKt.Icon_ww6aTOc(
                    expandIcon, expandDescription,
                    SizeKt.size_3ABfNKs(Modifier.Companion_2, Dp.constructor_impl(22.0f)),
                    palette.getTapBorder_0d7_KjU(), composer, 384, 0
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(1879216340)
                composer.endReplaceGroup()
            }
            // Closes the header row, so the details and proposal button become siblings of the
            // header inside the content column.
            composer.endNode()

            // Details are composed only while detailsExpanded is true. The column scope lets the
            // show and hide animation work inside the vertical layout.
            AnimatedVisibilityKt.AnimatedVisibility(
                contentColumnScope, detailsExpanded, null, null, null, null,
                ComposableLambdaKt.rememberComposableLambda(
                    -1754391590, true,
                    DealPipelineStageDetails(stage, busy, palette, textColor, latestContract, viewingContractFormat, error, scope, repository, activeDeal, viewDocument, editingCard, savingCard, onUpdated, loadingContract, loadingCard),
                    composer, 54
                ),
                composer, 1572870, 30
            )

            // Commercial proposal stage shows a button for the deal's proposal
            if (stage.behaviorKey == "documents.commercial_proposal" && activeDeal.value.commercialProposal != null) {
                composer.startReplaceGroup(894142592)
                // Not null here, because the condition just above read the same state during this
                // composition.
                val commercialProposal = activeDeal.value.commercialProposal!!
                val proposalNumber = commercialProposal.proposalNumber
                // Read from state, so toggling viewingProposal recomposes this card and updates
                // the button.
                val proposalOpen = viewingProposal.value
                val proposalEnabled = !busy
                val proposalColor = palette.getRoomsHeader_0d7_KjU()
                // The handler is rebuilt whenever the deal, busy flag or any captured state,
                // scope, repository or callback changes.
                val proposalClickInvalid = composer.changed(activeDeal) or composer.changed(busy) or composer.changed(viewingProposal) or
                    composer.changed(error) or composer.changedInstance(scope) or composer.changedInstance(repository) or
                    composer.changed(viewDocument)
                var onProposalClick = composer.rememberedValue()
                if (proposalClickInvalid || onProposalClick === Composer.Companion_2.getEmpty()) {
                    onProposalClick = DealPipelineStageProposalOpen(busy, scope, activeDeal, viewingProposal, error, viewDocument, repository)
                    composer.updateRememberedValue(onProposalClick)
                }
                @Suppress("UNCHECKED_CAST")
                DealPipelineUiKt.PipelineProposalButton_jA1GFJw(proposalNumber, proposalOpen, proposalEnabled, proposalColor, textColor, onProposalClick as () -> Unit, composer, 0)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(894680752)
                composer.endReplaceGroup()
            }
            // Closes the content column. The stripe that follows is placed in the outer box, not
            // in the column.
            composer.endNode()

            // Stage color stripe along the left edge
            val stripeBoxModifier = outerBoxScope.matchParentSize(Modifier.Companion_2)
            val stripeBoxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion_2.getTopStart(), false)
            val stripeBoxKeyHash = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
            val stripeBoxLocals = composer.currentCompositionLocalMap
            // matchParentSize sizes the stripe box to the outer box after the content is measured.
            // The stripe follows the card's height, expanded details included, and never adds to
            // it.
            val stripeBoxMaterialized = ComposedModifierKt.materializeModifier(composer, stripeBoxModifier)
            val stripeBoxFactory = ComposeUiNode.Companion_2.getConstructor()
            if (composer.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(stripeBoxFactory)
            } else {
                composer.useNode()
            }
            val stripeBoxUpdater = Updater.constructor_impl(composer)
            Updater.set_impl_2(stripeBoxUpdater, stripeBoxPolicy, ComposeUiNode.Companion_2.getSetMeasurePolicy())
            Updater.set_impl_2(stripeBoxUpdater, stripeBoxLocals, ComposeUiNode.Companion_2.getSetResolvedCompositionLocals())
            Updater.set_impl_2(stripeBoxUpdater, stripeBoxKeyHash, ComposeUiNode.Companion_2.getSetCompositeKeyHash())
            Updater.reconcile_impl(stripeBoxUpdater, ComposeUiNode.Companion_2.getApplyOnDeactivatedNodeAssertion())
            Updater.set_impl_2(stripeBoxUpdater, stripeBoxMaterialized, ComposeUiNode.Companion_2.getSetModifier())
            // The 5dp stripe width matches the 5dp start padding of the content column. Changing
            // one without the other makes the stripe overlap the content or leave a gap.
            BoxKt.Box(
                BackgroundKt.`background_bw27NRU$default`(
                    SizeKt.width_3ABfNKs(SizeKt.`fillMaxHeight$default`(Modifier.Companion_2, 0.0f, 1, null), Dp.constructor_impl(5.0f)),
                    stageColor, null, 2, null
                ),
                composer, 0
            )
            // Closes the stripe box.
            composer.endNode()
            // Closes the outer box opened at the start of the card.
            composer.endNode()
        } else {
            // Skipped run: the slots up to the end of this group are left as they are.
            composer.skipToGroupEnd()
        }
    }

    private val supportsDetails: Boolean
    private val busy: Boolean
    private val expandedStageId: MutableState<String>
    private val latestContract: MutableState<GeneratedContractResponse?>
    private val loadingContract: MutableState<Boolean>
    private val error: MutableState<String>
    private val scope: CoroutineScope
    private val repository: EmployeeChatRepository?
    private val activeDeal: MutableState<EmployeeDealRoomPreview>
    private val editingCard: MutableState<EmployeeDealCard?>
    private val loadingCard: MutableState<Boolean>
    private val stage: EmployeeDealStage
    private val detailsExpanded: Boolean
    private val palette: ThemePalette
    private val textColor: Long
    private val viewingProposal: MutableState<Boolean>
    private val viewDocument: Function1<GeneratedDocument?, Unit>
    private val isCurrent: Boolean
    private val isPassed: Boolean
    private val index: Int
    private val viewingContractFormat: MutableState<CommercialProposalDocumentFormat?>
    private val savingCard: MutableState<Boolean>
    private val onUpdated: Function1<EmployeeClientCasePreview?, Unit>
    private val stageColor: Long
}
