/*
 * Key function that returns null for any argument it is given.
 */
package com.norvitra.rmk.employee

internal object EmployeeDealKanbanDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
