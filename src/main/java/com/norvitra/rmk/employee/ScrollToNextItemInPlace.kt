/*
 * Suspends while animating the list until the item after itemIndex is at the start of the
 * viewport, so index 0 targets item 1.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyListState

private class ScrollToNextItemInPlace(
    private val listState: LazyListState,
    private val itemIndex: Int
) {
    suspend operator fun invoke() {
        listState.animateScrollToItem(itemIndex + 1)
    }
}
