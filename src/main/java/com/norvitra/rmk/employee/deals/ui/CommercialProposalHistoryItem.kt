package com.norvitra.rmk.employee.deals.ui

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

import com.norvitra.rmk.employee.DealDocumentVersion
import com.norvitra.rmk.employee.EmployeeChatRepository
import com.norvitra.rmk.employee.GeneratedDocument
import com.norvitra.rmk.employee.ThemePalette

import kotlinx.coroutines.CoroutineScope

/**
 * Draws the card of one proposal version as the content of a lazy-list item.
 */
class CommercialProposalHistoryItem(
    private val items: List<DealDocumentVersion>,
    private val palette: ThemePalette,
    private val versionsState: MutableState<List<DealDocumentVersion>>,
    private val textColor: Color,
    private val openingFileIdState: MutableState<String?>,
    private val errorState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val repository: EmployeeChatRepository,
    private val caseId: String,
    private val viewDocument: (GeneratedDocument) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws. Highlighting uses
        // versionsState.value, so an empty list marks nothing current, and equal top versions
        // all show as current.
        val item = items[index]
        // The entry with the highest version number is highlighted as the current one.
        val isCurrent = item.version == versionsState.value.maxByOrNull(DealDocumentVersion::version)?.version
        // Fill and border share one accent. The fill is a 10% tint composited over the background,
        // giving an opaque colour, while the border stays 48% translucent.
        Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = (if (isCurrent) palette.tapBorder else palette.roomsHeader).copy(alpha = 0.1f).compositeOver(palette.background),
                border = BorderStroke(1.dp, (if (isCurrent) palette.tapBorder else palette.roomsHeader).copy(alpha = 0.48f)),
                content = {
                    CommercialProposalVersionContent(item, isCurrent, palette, textColor, openingFileIdState, errorState, scope, repository, caseId, viewDocument)()
                },
        )
    }
}
