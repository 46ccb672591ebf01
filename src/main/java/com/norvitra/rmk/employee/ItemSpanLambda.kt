package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Turns a per-note span rule into the index-based form the grid calls; indices outside items
 * throw.
 */
private class ItemSpanLambda(
    private val span: (LazyGridItemSpanScope, OrganizerNote) -> GridItemSpan,
    private val items: List<OrganizerNote>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
