package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Each call appends the next page after what is loaded; the loading flag is cleared on success and
 * failure alike.
 */
private suspend fun loadProductPage(
    repository: CatalogRepository,
    selectedSectionId: MutableState<String>,
    query: MutableState<String>,
    products: MutableState<List<CatalogProductSummary>>,
    total: MutableIntState,
    error: MutableState<String>,
    loadingMore: MutableState<Boolean>,
) {
    runCatching {
        // The loaded count is the offset, so each call asks for the following page.
        repository.loadProducts(selectedSectionId.value, query.value.trim(), products.value.size)
    }.onSuccess { page ->
        products.value = products.value + page.items
        total.intValue = page.total
    }.onFailure { e ->
        error.value = e.message ?: "Не удалось загрузить продолжение"
    }
    loadingMore.value = false
}
