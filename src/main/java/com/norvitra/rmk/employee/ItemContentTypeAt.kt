package com.norvitra.rmk.employee

/** Maps an item index to the content type of the item at that index. */
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws IndexOutOfBoundsException from items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
