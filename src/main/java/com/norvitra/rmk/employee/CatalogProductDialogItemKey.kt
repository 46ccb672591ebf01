package com.norvitra.rmk.employee

// Maps a lazy-list index to the key of the item at that position.
class CatalogProductDialogItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * An index outside items throws. The key is computed from the element, not from the index.
     */
    override fun invoke(index: Int): Any? =
        key(items[index])
}
