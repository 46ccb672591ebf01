package com.norvitra.rmk.employee

// Maps a lazy-list index to the content type of the item at that position.
class CatalogProductDialogItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * An index outside items throws. The content type is computed from the element, not from the
     * index.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
