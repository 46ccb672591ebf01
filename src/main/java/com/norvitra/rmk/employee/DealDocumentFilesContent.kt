/*
 * Shows each file of a document version as a tappable card whose icon follows the file's delivery
 * status. Taps go to openDocument with the shared openingFileId and error states, the coroutine
 * scope, repository and case id. The same openingFileId holder also goes to DocumentFileRow, and
 * tapping is enabled only while its value is null.
 */
package com.norvitra.rmk.employee

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

internal class DealDocumentFilesContent(
    private val version: DealDocumentVersion,
    private val openingFileId: MutableState<String?>,
    private val error: MutableState<String?>,
    private val scope: CoroutineScope,
    private val repository: EmployeeChatRepository,
    private val caseId: String,
    private val viewDocument: (GeneratedDocument) -> Unit,
    private val palette: ThemePalette,
    private val textColor: Color,
) {
    /**
     * Declared on AnimatedVisibilityScope, so it can only be called from inside an
     * AnimatedVisibility content block.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // If the version has no files, this leaves an empty column that still takes its 10 dp top
        // padding.
        Column(Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            // The status match is exact and case-sensitive, so any value other than "delivered" or
            // "failed" gets the schedule icon.
            version.files.forEach { file ->
                val icon = when (file.deliveryStatus) {
                    "delivered" -> Icons.Default.CheckCircle
                    "failed" -> Icons.Default.ErrorOutline
                    else -> Icons.Default.Schedule
                }
                // Files can only be opened while no other file is being opened.
                val enabled = openingFileId.value == null
                // The keys are the state holders, not their values, so a change to
                // openingFileId.value keeps the same lambda and only the enabled flag changes.
                val onClick = remember(openingFileId, error, scope, repository, caseId, viewDocument, file) {
                    { openDocument(file, scope, openingFileId, error, viewDocument, repository, caseId) }
                }
                Surface(
                    Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick),
                    RoundedCornerShape(12.dp),
                    color = palette.tapBorder.copy(alpha = .09f),
                ) {
                    // The row gets the same openingFileId holder, so it reads the same value that
                    // disables clicking.
                    DocumentFileRow(file, palette, icon, textColor, openingFileId)
                }
            }
        }
    }

}
