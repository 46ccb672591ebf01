/*
 * Renders one deal document version as a card: a circular version badge, a title with its creation
 * time, and one full-width button per attached file. Files are shown in the order
 * DeliveryStatusOrder gives, and each file's icon follows from its delivery status. Each button
 * runs a DocumentOpenAction that shares openingFileIdState and errorState with the caller. While
 * openingFileIdState holds any id, every file button in the card is disabled, so only one file
 * opens at a time.
 */
package com.norvitra.rmk.employee.deals.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norvitra.rmk.employee.DealDocumentVersion
import com.norvitra.rmk.employee.DeliveryStatusOrder
import com.norvitra.rmk.employee.DocumentButtonContent
import com.norvitra.rmk.employee.DocumentOpenAction
import com.norvitra.rmk.employee.EmployeeChatRepository
import com.norvitra.rmk.employee.GeneratedDocument
import com.norvitra.rmk.employee.ThemePalette
import com.norvitra.rmk.employee.VersionBadgeContent

import kotlinx.coroutines.CoroutineScope

internal class CommercialProposalVersionContent(
    private val version: DealDocumentVersion,
    private val current: Boolean,
    private val palette: ThemePalette,
    private val textColor: Color,
    private val openingFileIdState: MutableState<String?>,
    private val errorState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val repository: EmployeeChatRepository,
    private val caseId: String,
    private val viewDocument: (GeneratedDocument) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(13.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The badge uses palette.tapBorder for the current version and palette.roomsHeader
                // for all others.
                Surface(modifier = Modifier.size(42.dp), shape = CircleShape, color = if (current) palette.tapBorder else palette.roomsHeader, content = VersionBadgeContent(version, current, palette))
                Column(modifier = Modifier.weight(1f).padding(start = 10.dp), verticalArrangement = Arrangement.Top) {
                    // With no document number the title falls back to the version number, so
                    // version 3 shows "Версия 3".
                    Text((version.documentNumber ?: "Версия ${version.version}"), color = textColor, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Keeps the first 16 characters and swaps 'T' for a space, so a value shaped
                    // yyyy-MM-ddTHH:mm:ss reads "yyyy-MM-dd HH:mm"; shorter strings are kept
                    // whole.
                    Text("Создано ${version.createdAt.take(16).replace('T', ' ')}", color = textColor.copy(alpha = 0.52f), fontSize = 9.sp)
                }
                if (current) Text("ТЕКУЩАЯ", color = palette.tapBorder, fontSize = 9.sp, fontWeight = FontWeight.Black)
            }
            // sortedWith leaves version.files unchanged; "delivered" gets a check icon, "failed"
            // an error icon, and any other status a clock.
            version.files.sortedWith(DeliveryStatusOrder()).forEach { file ->
                val icon = when (file.deliveryStatus) {
                    "delivered" -> Icons.Default.CheckCircle
                    "failed" -> Icons.Default.ErrorOutline
                    else -> Icons.Default.Schedule
                }
                // The action is keyed on every value it captures, including the file, so a
                // reordered or changed file list rebuilds it rather than reusing a stale one.
                val onClick = remember(openingFileIdState, errorState, scope, repository, caseId, viewDocument, file) {
                    DocumentOpenAction(file, scope, openingFileIdState, errorState, viewDocument, repository, caseId)
                }
                Button(
                    onClick = onClick,
                    enabled = openingFileIdState.value == null,
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = palette.background, contentColor = textColor),
                    content = DocumentButtonContent(file, palette, icon, openingFileIdState),
                )
            }
        }
    }
}
