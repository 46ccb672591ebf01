package com.norvitra.rmk.employee

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Turns a position into its item's key; index must be within items.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
