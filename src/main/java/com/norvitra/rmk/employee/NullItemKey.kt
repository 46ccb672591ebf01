/*
 * A function object that maps every item to a null key.
 */
package com.norvitra.rmk.employee

object NullItemKey : (Any) -> Any? {
    override operator fun invoke(item: Any): Any? = null
}
