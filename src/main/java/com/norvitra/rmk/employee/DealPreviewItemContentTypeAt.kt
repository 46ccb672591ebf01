/*
 * Looks up the item at a list position and returns the content type computed for it.
 */
package com.norvitra.rmk.employee

@Suppress("UNCHECKED_CAST")
private class DealPreviewItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
