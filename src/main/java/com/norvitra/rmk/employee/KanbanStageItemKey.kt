/*
 * Turns a per-item key function into an index-based one by applying it to items[index].
 */
package com.norvitra.rmk.employee

class KanbanStageItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        // A non-Number argument fails this cast with ClassCastException.
        val index = p1 as Number
        return invoke(index.toInt())
    }

    fun invoke(index: Int): Any? = key.invoke(items.get(index))
}
