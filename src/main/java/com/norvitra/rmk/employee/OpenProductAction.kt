/*
 * Opens one product. It marks detail loading, loads the full product by the summary's id in a
 * coroutine, then puts either the product or an error message into shared state.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenProductAction(
    private val scope: CoroutineScope,
    private val detailLoading: MutableState<Boolean>,
    private val repository: CatalogRepository,
    private val product: CatalogProductSummary,
    private val selectedProduct: MutableState<CatalogProduct?>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Set before launching, so the loading state appears at once rather than when the
        // coroutine starts.
        detailLoading.value = true
        scope.launch {
            runCatching { repository.loadProduct(product.productId) }
                .onSuccess { selectedProduct.value = it }
                .onFailure { error.value = it.message ?: "Не удалось открыть товар" }
            // Cleared after success or failure, so the detail loading flag always ends.
            detailLoading.value = false
        }
    }
}
