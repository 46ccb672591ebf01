package com.norvitra.rmk.employee

/**
 * Maps an item index to the key that [key] provides for the item at that index.
 */
class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * index must lie in 0 until items.size, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
