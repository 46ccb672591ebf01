/*
 * Animates the list to the item after the given index, so index 3 scrolls to 4.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyListState

private class ScrollToNextItem(
    private val listState: LazyListState,
    private val itemIndex: Int
) {
    suspend operator fun invoke() {
        listState.animateScrollToItem(itemIndex + 1)
    }
}
