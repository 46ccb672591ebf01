/*
 * Draws one compact card for an archived client case and hands every user action back to the
 * caller. Content lays out, top to bottom, a header with the case number and unread badge, the
 * name, the stage line, an optional return date and two equal buttons. The card keeps no state of
 * its own. The restore button reports the case through onRestore. The reason button writes the
 * case into reasonPreview, a MutableState owned outside this class.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The flags only choose what is shown. isDeal picks the number label and stage source,
 * coordinatorMode matters only when isDeal is false, and deferred gates the return-date line.
 */
class ArchivedCasePreviewRowContent(
    private val clientCase: EmployeeClientCasePreview,
    private val textColor: Color,
    private val isDeal: Boolean,
    private val deferred: Boolean,
    private val coordinatorMode: Boolean,
    private val palette: ThemePalette,
    private val onRestore: (EmployeeClientCasePreview) -> Unit,
    private val reasonPreview: MutableState<EmployeeClientCasePreview?>
) {
    /**
     * Must run inside a composition. It reads the constructor values on each recomposition, so a
     * changed case needs a new instance.
     */
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(horizontal = 11.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label is chosen with isDeal first, then coordinatorMode, then the default.
                // The number is left-padded with zeros to six characters, so 42 shows as 000042,
                // and a longer number is shown whole because padStart never truncates. weight(1f)
                // lets the label take the leftover width, which keeps the badge at the row's end.
                Text(
                    text = if (isDeal) {
                        "Сделка №${clientCase.leadNumber.toString().padStart(6, '0')}"
                    } else if (coordinatorMode) {
                        "Лид №${clientCase.leadNumber.toString().padStart(6, '0')}"
                    } else {
                        "Заявка №${clientCase.leadNumber.toString().padStart(6, '0')}"
                    },
                    modifier = Modifier.weight(1f),
                    color = palette.roomsHeader,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Black
                )
                // A zero or negative count hides the badge completely.
                if (clientCase.unreadCount > 0) {
                    UnreadCounterBadge(
                        clientCase.unreadCount,
                        palette,
                        Modifier.padding(start = 6.dp),
                    )
                }
            }
            // The deal name wins only when it exists and has a non-whitespace character. A null
            // deal, a null name or a blank name all fall back to clientName.
            val name = if (clientCase.deal?.name?.isNotBlank() == true) {
                clientCase.deal.name!!
            } else {
                clientCase.clientName
            }
            Text(
                text = name,
                modifier = Modifier.padding(top = 4.dp),
                color = textColor,
                fontSize = 13.sp,
                fontWeight = FontWeight(900),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // For deals with no stage title this stays empty but still occupies a line. Non-deals
            // with no workflow stage get a fixed default title instead.
            var stageTitle = ""
            if (isDeal) {
                stageTitle = clientCase.deal?.stageTitle ?: ""
            } else {
                stageTitle = clientCase.workflowStage?.title
                    ?: "Сбор первичной информации о контрагенте"
            }
            Text(
                text = stageTitle,
                modifier = Modifier.padding(top = 3.dp),
                color = textColor.copy(alpha = 0.58f),
                fontSize = 9.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(Modifier.height(8.dp))

            // Both conditions are needed. A deferred case without returnAt, or a returnAt on a
            // case that is not deferred, shows no date line.
            if (deferred && clientCase.returnAt != null) {
                val returnAt = clientCase.returnAt!!
                Text(
                    "Вернуть в работу: ${formatCaseCreatedDate(returnAt)}",
                    modifier = Modifier.padding(bottom = 6.dp),
                    color = Color(4294944550L),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // Each button has weight(1f), so they split the row width equally after the 7dp gap.
            Row(
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top
            ) {
                // canRestore only toggles the enabled state. When it is false the button stays
                // visible, drawn in faded textColor, and ignores clicks.
                val canRestore = clientCase.canRestore
                Button(
                    onClick = {
                        onRestore(clientCase)
                    },
                    modifier = Modifier.weight(1f).height(38.dp),
                    enabled = canRestore,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(4281249392L),
                        contentColor = Color.White,
                        disabledContainerColor = textColor.copy(alpha = 0.12f),
                        disabledContentColor = textColor.copy(alpha = 0.35f)
                    )
                ) { ComposableSingletons.returnButtonContent(this) }
                // This button is always enabled. It only stores the case in reasonPreview, and
                // whatever observes that state decides what to show.
                Button(
                    onClick = {
                        reasonPreview.value = clientCase
                    },
                    modifier = Modifier.weight(1f).height(38.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = palette.roomsHeader,
                        contentColor = contrastingContentColor(palette.roomsHeader)
                    )
                ) { ComposableSingletons.reasonButtonContent(this) }
            }
        }
    }
}
