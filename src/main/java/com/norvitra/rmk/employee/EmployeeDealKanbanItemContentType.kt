/*
 * Turns a per-column content-type function into an index-based one by looking up columns[index]
 * before applying it.
 */
package com.norvitra.rmk.employee

internal class EmployeeDealKanbanItemContentType(
    private val contentType: (Any?) -> Any?,
    private val columns: List<*>
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // Any Number is accepted and truncated by toInt, so 2.7 becomes 2.
        val index = p1 as Number
        return invoke(
            index = index.toInt()
        )
    }

    operator fun invoke(index: Int): Any? = contentType(columns[index])
}
