package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.LazyListState

/**
 * Suspends until the animated scroll to the first item ends or is cancelled.
 */
private suspend fun scrollDmListToTop(dmListState: LazyListState) {
    dmListState.animateScrollToItem(0)
}
