/*
 * Turns an (index, item) key function into an index-only lookup by fetching the item from items
 * first.
 */
package com.norvitra.rmk.employee

class StageItemKey : Function1<Int, Any> {
    private val key: (index: Int, item: Any) -> Any
    private val items: List<Any>

    constructor(key: (index: Int, item: Any) -> Any, items: List<Any>) {
        this.key = key
        this.items = items
    }

    override fun invoke(index: Int): Any = key(index, items[index])
}
