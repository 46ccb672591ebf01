/*
 * Key function that returns null for any item it is given.
 */
package com.norvitra.rmk.employee

object CreateGroupItemsNoKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
