package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Content of a single row in the request preview list: shows the preview card for the
 * request at the given index.
 */
class ItemContent(private val items: List<EmployeeClientCasePreview>, private val unassignedView: Boolean, private val assignedView: Boolean, private val palette: ThemePalette, private val textColor: Color, private val onRequestClick: (EmployeeClientCasePreview) -> Unit) {
    /**
     * Required so this override matches the composable function type it implements.
     */
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // Every row gets the same view flags, palette, text colour and click handler; only the
        // request at index differs.
        com.norvitra.rmk.employee.NewRequestPreviewCard(
            items[index],
            unassignedView,
            assignedView,
            palette,
            textColor,
            onRequestClick
        )
    }
}
