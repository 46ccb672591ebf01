/*
 * Fetches the next page of products for the selected section and the current search text, appends
 * it to the products already shown and updates the total, or stores an error message on failure.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun loadMoreProducts(
    repository: CatalogRepository,
    selectedSectionId: String,
    search: MutableState<String>,
    products: MutableState<List<CatalogProductSummary>>,
    total: MutableIntState,
    error: MutableState<String>,
    loadingMore: MutableState<Boolean>,
) {
    // The number of already loaded products is used as the offset of the next page.
    runCatching {
        // The search text is trimmed, so leading or trailing spaces do not change the query.
        repository.loadProducts(selectedSectionId, search.value.trim(), products.value.size)
    }.onSuccess { page ->
        products.value = products.value + page.items
        total.intValue = page.total
    }.onFailure { error.value = it.message ?: "Не удалось загрузить продолжение" }
    // Reset after either outcome, so a failed page does not leave the load-more indicator on.
    loadingMore.value = false
}
