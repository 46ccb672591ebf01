package com.norvitra.rmk.employee

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Turns a position into its item's content type; index must be within items.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
