package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

// Coroutine block that scrolls the list back to the first item.
internal class ScrollToTopAction(
    private val listState: LazyListState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the scroll animation completes, so the caller resumes only afterwards.
        listState.animateScrollToItem(0)
    }

    /**
     * Animates the list back to its first item, index 0.
     */
    suspend operator fun invoke() {
        listState.animateScrollToItem(0)
    }
}
