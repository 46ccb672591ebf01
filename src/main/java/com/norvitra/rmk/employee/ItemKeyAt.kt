package com.norvitra.rmk.employee

/** Maps an item index to the key of the item at that index. */
private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie in 0 until items.size.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
