/*
 * Maps a lazy list index to the key of that manager case section.
 */
package com.norvitra.rmk.employee

class ManagerCaseSectionKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<ManagerCasePreviewSection>,
) : (Any) -> Any {
    /**
     * A numeric index of any type is truncated to Int.
     */
    override fun invoke(p1: Any): Any = invoke((p1 as Number).toInt())

    operator fun invoke(index: Int): Any = key(items[index])
}
