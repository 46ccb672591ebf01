/*
 * Maps a lazy list index to the content type of that manager case item.
 */
package com.norvitra.rmk.employee

class ManagerCaseItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<ManagerCasePreviewItem>,
) : (Any) -> Any? {
    /**
     * A numeric index of any type is truncated to Int.
     */
    override fun invoke(p1: Any): Any? = invoke((p1 as Number).toInt())

    operator fun invoke(index: Int): Any? = contentType(items[index])
}
