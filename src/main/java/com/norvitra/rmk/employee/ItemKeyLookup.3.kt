package com.norvitra.rmk.employee

private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Maps a list index to its item's key; the index must be within items.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
