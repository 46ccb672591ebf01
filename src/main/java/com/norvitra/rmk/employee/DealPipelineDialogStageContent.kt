/*
 * Draws one stage of a deal pipeline as a composable card: a colored stripe on the left, then a
 * clickable header with a round marker, the stage title and a status label, then an animated
 * details section, and for the commercial proposal stage a button that opens the deal's proposal.
 * The caller works out the stage's position (isCurrent, isPassed, index, detailsExpanded,
 * stageColor) and passes it in. Shared screen state arrives as MutableState holders, such as the
 * expanded stage id, the contract, the loading and saving flags, the error, the active deal and
 * the card being edited. The header click handler, the details section and the proposal action all
 * receive these same holders.
 */
package com.norvitra.rmk.employee

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvitra.rmk.employee.deals.model.EmployeeDealCard
import kotlinx.coroutines.CoroutineScope

internal class DealPipelineDialogStageContent(
    private val supportsDetails: Boolean,
    private val busy: Boolean,
    private val expandedStageId: MutableState<String?>,
    private val latestContract: MutableState<GeneratedContractResponse?>,
    private val loadingContract: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val scope: CoroutineScope,
    private val repository: EmployeeChatRepository,
    private val activeDeal: MutableState<EmployeeDealRoomPreview>,
    private val editingCard: MutableState<EmployeeDealCard?>,
    private val loadingCard: MutableState<Boolean>,
    private val stage: EmployeeDealStage,
    private val detailsExpanded: Boolean,
    private val palette: ThemePalette,
    private val textColor: Color,
    private val viewingProposal: MutableState<Boolean>,
    private val viewDocument: (GeneratedDocument) -> Unit,
    private val isCurrent: Boolean,
    private val isPassed: Boolean,
    private val index: Int,
    private val viewingContractFormat: MutableState<CommercialProposalDocumentFormat?>,
    private val savingCard: MutableState<Boolean>,
    private val onUpdated: (EmployeeClientCasePreview) -> Unit,
    private val stageColor: Color,
) {
    @Composable
    operator fun invoke() {
        // Outer box: the stage card with a colored stripe laid over its left edge
        Box {
            // Content column, shifted right past the stripe
            Column(Modifier.padding(start = 5.dp)) {
                // Clicks are turned off while busy or when the stage has no details, but the
                // handler below is still built in both cases.
                val headerClickable = supportsDetails && !busy
                // The remember keys are the holder objects and the stage, not the values inside
                // the holders. A new value in a holder therefore does not rebuild the handler; a
                // change in busy or stage does.
                val onHeaderClick = remember(busy, expandedStageId, latestContract, loadingContract, error, scope, repository, activeDeal, editingCard, loadingCard, stage) {
                    DealPipelineStageHeaderClick(stage, busy, scope, expandedStageId, latestContract, loadingContract, error, repository, activeDeal, editingCard, loadingCard)
                }
                Row(
                    Modifier.fillMaxWidth().clickable(enabled = headerClickable, onClick = onHeaderClick).padding(horizontal = 12.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The fill is decided in this order: an upcoming stage (neither current nor
                    // passed) gets a 10% text tint composited over the background, which makes it
                    // opaque; otherwise a current stage uses tapBorder and a passed one uses
                    // roomsHeader. If both flags were true, current would win here and in the
                    // border.
                    Surface(
                        modifier = Modifier.size(32.dp),
                        shape = CircleShape,
                        color = if (!isCurrent && !isPassed) textColor.copy(alpha = 0.1f).compositeOver(palette.background)
                        else if (isCurrent) palette.tapBorder else palette.roomsHeader,
                        border = BorderStroke(
                            1.dp,
                            if (isCurrent) palette.tapBorder
                            else if (isPassed) palette.roomsHeader
                            else textColor.copy(alpha = 0.18f),
                        ),
                    ) {
                        // The marker gets the passed and current flags and the stage index, so it
                        // decides the circle's content from the stage's position.
                        DealPipelineStageMarker(isPassed, palette, index, isCurrent, textColor)
                    }
                    // weight(1f) takes all the width left in the row, which keeps the chevron
                    // against the right edge.
                    Column(Modifier.weight(1f).padding(start = 11.dp)) {
                        Text(
                            stage.title,
                            color = textColor,
                            fontSize = 12.sp,
                            fontWeight = if (isCurrent) FontWeight.Black else FontWeight.SemiBold,
                            lineHeight = 16.sp,
                        )
                        // One of three fixed labels, checked in the order current, passed,
                        // otherwise upcoming.
                        val statusText = if (isCurrent) "\u0422\u0435\u043a\u0443\u0449\u0438\u0439 \u044d\u0442\u0430\u043f"
                            else if (isPassed) "\u041f\u0440\u043e\u0439\u0434\u0435\u043d\u043e"
                            else "\u0412\u043f\u0435\u0440\u0435\u0434\u0438"
                        // The dimming follows progress: current uses the accent color, passed uses
                        // 64% text alpha, and upcoming is faintest at 42%.
                        val statusColor = if (isCurrent) {
                            palette.tapBorder
                        } else if (isPassed) {
                            textColor.copy(alpha = 0.64f)
                        } else {
                            textColor.copy(alpha = 0.42f)
                        }
                        Text(statusText, Modifier.padding(top = 3.dp), color = statusColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                    // Only stages that support details show a chevron. It points down when
                    // expanded and right when collapsed, and its content description changes to
                    // match.
                    if (supportsDetails) {
                        Icon(
                            if (detailsExpanded) Icons.Default.KeyboardArrowDown else Icons.Default.ChevronRight,
                            if (detailsExpanded) {
                                "\u0421\u0432\u0435\u0440\u043d\u0443\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435 \u044d\u0442\u0430\u043f\u0430"
                            } else {
                                "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435 \u044d\u0442\u0430\u043f\u0430"
                            },
                            Modifier.size(22.dp),
                            palette.tapBorder,
                        )
                    }
                }
                // Visibility is driven only by the detailsExpanded flag from the caller. The same
                // holders as the header handler are passed in, so both work on the same contract,
                // card and error state.
                AnimatedVisibility(detailsExpanded) {
                    DealPipelineStageDetails(stage, busy, palette, textColor, latestContract, viewingContractFormat, error, scope, repository, activeDeal, viewDocument, editingCard, savingCard, onUpdated, loadingContract, loadingCard)
                }
                // Commercial proposal stage shows a button for the deal's proposal
                val commercialProposal = activeDeal.value.commercialProposal
                // The key must match this exact string, and the deal must currently have a
                // proposal. A null proposal hides the button even on the proposal stage.
                if (stage.behaviorKey == "documents.commercial_proposal" && commercialProposal != null) {
                    // As with the header handler, the keys are holder identities plus busy, so the
                    // action is rebuilt only when busy or a holder object changes.
                    val onProposalClick = remember(activeDeal, busy, viewingProposal, error, scope, repository, viewDocument) {
                        ViewProposalAction(busy, scope, activeDeal, viewingProposal, error, viewDocument, repository)
                    }
                    // The button is enabled only when not busy, and it receives the current
                    // viewingProposal value on each recomposition.
                    PipelineProposalButton(commercialProposal.proposalNumber, viewingProposal.value, !busy, palette.roomsHeader, textColor, onProposalClick)
                }
            }
            // Stage color stripe along the left edge. matchParentSize sizes it to the card after
            // the content is measured, so it follows the card's height and never adds to it; its
            // 5dp width matches the content column's start padding.
            Box(Modifier.matchParentSize()) {
                // Full card height, and the same 5dp as the content column's start padding, so the
                // stripe and the content do not overlap.
                Box(Modifier.fillMaxHeight().width(5.dp).background(stageColor))
            }
        }
    }
}
