/*
 * Click handler for one catalog product row. It checks the picker guard, sets selecting to true,
 * then loads the full product by item.productId in scope and passes it to onSelected. If the load
 * throws, it writes the error and clears selecting.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CatalogProductSelect(
    private val scope: CoroutineScope,
    private val selecting: MutableState<Boolean>,
    private val onSelected: (CatalogProduct) -> Unit,
    private val repository: CatalogRepository,
    private val item: CatalogProductSummary,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A tap is ignored while the guard reports true for selecting, so repeated taps cannot
        // start a second load.
        if (dealCatalogProductPickerIsSelecting(selecting)) return

        setSelecting(selecting, true)
        scope.launch {
            runCatching { repository.loadProduct(item.productId) }
                .onSuccess(onSelected)
                .onFailure {
                    setError(error, it.message ?: "Не удалось выбрать товар")
                    // Only a failure clears selecting. After a success it stays true, so the guard
                    // keeps blocking further taps.
                    setSelecting(selecting, false)
                }
        }
    }
}
