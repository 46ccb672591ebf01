/*
 * Draws one attribute row of the product dialog's list as a CatalogDetailBlock, with the
 * attribute's name as the label and its value as the value, in the shared palette and text color.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class CatalogProductDialogAttributeContent(
    private val items: List<CatalogProductAttribute>,
    private val palette: ThemePalette,
    private val textColor: Color,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must come from a list sized to items, or this lookup throws.
        val attribute: CatalogProductAttribute = items[index]
        CatalogDetailBlock(
            label = attribute.name,
            value = attribute.value,
            palette = palette,
            textColor = textColor,
        )
    }
}
