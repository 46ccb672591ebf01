/*
 * Renders one entry of a lazy list of deal documents as a bold title followed by one clickable
 * card per version. The caller supplies the list, colours, shared states and dependencies once at
 * construction, then calls invoke with each row's index. Whether a card is expanded is read from a
 * single shared id, so at most one version across all rows counts as expanded at a time. Click
 * handling and card content are handed to VersionClickAction and VersionSurfaceContent.
 */
package com.norvitra.rmk.employee

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState fields are owned by the caller and shared by every row, so a write made from
 * one row recomposes all rows that read it.
 */
class DealDocumentItemContent(
    private val items: List<DealDocumentEntry>,
    private val textColor: Color,
    private val expandedVersionIdState: MutableState<String?>,
    private val palette: ThemePalette,
    private val openingFileIdState: MutableState<String?>,
    private val errorState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val repository: EmployeeChatRepository,
    private val caseId: String,
    private val viewDocument: (GeneratedDocument) -> Unit
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val entry = items[index]

        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text(
                text = entry.title,
                color = textColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black
            )
            // An entry with no versions shows only its title.
            entry.versions.forEach { version ->
                // A version is expanded when its id is the one currently selected
                val expanded = expandedVersionIdState.value == version.versionId
                // The card content is rebuilt on each recomposition from the current expanded
                // flag, so it follows changes to the selected id.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .animateContentSize()
                        .clickable(onClick = remember(expandedVersionIdState, expanded, version) {
                            // The remember keys include expanded, so the handler is rebuilt
                            // whenever expansion flips and never acts on a stale flag.
                            VersionClickAction(
                                expanded,
                                version,
                                expandedVersionIdState
                            )
                        }),
                    shape = RoundedCornerShape(16.dp),
                    color = palette.roomsHeader.copy(alpha = 0.10f),
                    border = BorderStroke(1.dp, palette.tapBorder.copy(alpha = 0.34f)),
                    content = VersionSurfaceContent(
                        expanded,
                        palette,
                        version,
                        textColor,
                        openingFileIdState,
                        errorState,
                        scope,
                        repository,
                        caseId,
                        viewDocument
                    )
                )
            }
        }
    }
}
