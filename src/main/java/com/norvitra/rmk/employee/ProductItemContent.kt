/*
 * Composes the lazy-list row at a given index of the product summaries, giving it a fresh select
 * action built for that summary. Every row composed by one instance shares the same scope,
 * repository, and selecting and error states.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope

internal class ProductItemContent(
    private val items: List<CatalogProductSummary>,
    private val repository: CatalogRepository,
    private val palette: ThemePalette,
    private val textColor: Color,
    private val scope: CoroutineScope,
    private val onSelected: (CatalogProduct) -> Unit,
    private val selecting: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        with(itemScope) {
            // The index must lie within items, or this lookup throws.
            val item = items[index]
            CatalogProductRow(item, repository, palette, textColor, CatalogProductSelect(scope, selecting, onSelected, repository, item, error))
        }
    }
}
