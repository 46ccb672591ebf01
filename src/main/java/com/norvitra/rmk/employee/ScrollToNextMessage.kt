/*
 * Animates the list to the item after the given index, so index 2 scrolls to item 3.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyListState

internal class ScrollToNextMessage(
    private val listState: LazyListState,
    private val index: Int,
) {
    suspend operator fun invoke() {
        listState.animateScrollToItem(index + 1)
    }
}
