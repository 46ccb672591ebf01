/*
 * Renders one row of the catalog product list by taking the product summary at the row's index and
 * drawing it with CatalogProductRow. The row's select action is a CatalogProductAction that gets
 * the repository, the coroutine scope and the caller's loading, selection and error MutableStates,
 * so every row writes into the same shared state.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import kotlinx.coroutines.CoroutineScope

class CatalogContentItemContent(
    private val items: List<CatalogProductSummary>,
    private val repository: CatalogRepository,
    private val palette: ThemePalette,
    private val textColor: Color,
    private val detailLoadingState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val selectedProductState: MutableState<CatalogProduct?>,
    private val errorState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Index must be within items; the lazy list supplies indexes below its item count, and
        // anything else throws.
        val product: CatalogProductSummary = items[index]
        // Keyed on all six inputs, so the same action object survives recomposition and is rebuilt
        // only when one input changes, such as a different product at this index.
        val onSelectProduct: () -> Unit = remember(detailLoadingState, scope, repository, product, selectedProductState, errorState) {
            CatalogProductAction(
                scope = scope,
                detailLoadingState = detailLoadingState,
                repository = repository,
                product = product,
                selectedProductState = selectedProductState,
                errorState = errorState,
            )
        }
        CatalogProductRow(
            product = product,
            repository = repository,
            palette = palette,
            textColor = textColor,
            onSelectProduct = onSelectProduct,
        )
    }
}
