package com.norvitra.rmk.employee

/**
 * Maps an item index to the content type that [contentType] provides for the item at that index.
 */
class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before contentType is called.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
