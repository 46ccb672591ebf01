/*
 * Key function that yields null for any input.
 */
package com.norvitra.rmk.employee

object ManagerCaseListNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
