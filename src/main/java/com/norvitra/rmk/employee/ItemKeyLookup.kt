/*
 * Turns a per-item key function into one that takes a list position.
 */
package com.norvitra.rmk.employee

internal class ItemKeyLookup(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
