package com.norvitra.rmk.employee

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.dp

/**
 * Draws one archived case card for a lazy-list index, with shared styling and callbacks.
 */
@Suppress("UNCHECKED_CAST")
private class ArchivedCasePreviewItem(
    private val items: List<Any>,
    private val textColor: Color,
    private val palette: ThemePalette,
    private val deferred: Boolean,
    private val coordinatorMode: Boolean,
    private val onRestore: (EmployeeClientCasePreview) -> Unit,
    private val reasonPreview: MutableState<Any?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry in items must be an EmployeeClientCasePreview, or this cast throws.
        val preview = items[index] as EmployeeClientCasePreview
        // Only the exact, case-sensitive kind "deal" counts as a deal.
        val isDeal = preview.kind == "deal"
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 142.dp),
            shape = RoundedCornerShape(16.dp),
            color = textColor.copy(alpha = 0.055f).compositeOver(palette.background),
            tonalElevation = 0.dp,
            shadowElevation = 2.dp,
            border = BorderStroke(1.dp, textColor.copy(alpha = 0.24f))
        ) {
            ArchivedCasePreviewCardContent(preview, textColor, isDeal, deferred, coordinatorMode, palette, onRestore, reasonPreview)
        }
    }
}
