/*
 * Resolves a position to a key by indexing items, then applying key.
 */
package com.norvitra.rmk.employee

@Suppress("UNCHECKED_CAST")
private class DealPreviewKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
