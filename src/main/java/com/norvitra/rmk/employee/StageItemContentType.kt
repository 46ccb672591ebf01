/*
 * Gives every lazy-list item a null content type and throws only for out-of-range indexes.
 */
package com.norvitra.rmk.employee

class StageItemContentType : Function1<Int, Any?> {
    private val items: List<Any>

    constructor(items: List<Any>) {
        this.items = items
    }

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
