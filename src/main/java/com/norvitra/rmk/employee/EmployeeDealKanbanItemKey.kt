/*
 * Turns a per-column key function into an index-based one by looking up columns[index] before
 * applying it.
 */
package com.norvitra.rmk.employee

internal class EmployeeDealKanbanItemKey(
    private val key: (Any?) -> Any?,
    private val columns: List<*>
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // A non-Number argument fails this cast with ClassCastException.
        val index = p1 as Number
        return invoke(
            index = index.toInt()
        )
    }

    operator fun invoke(index: Int): Any? = key(columns[index])
}
