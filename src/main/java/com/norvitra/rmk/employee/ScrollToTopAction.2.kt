package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyListState

/**
 * Animates the list back to its first item, index 0.
 */
internal class ScrollToTopAction(
    private val listState: LazyListState,
) {
    suspend operator fun invoke() {
        listState.animateScrollToItem(0)
    }
}
