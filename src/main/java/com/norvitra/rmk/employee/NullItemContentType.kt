/*
 * A function object that gives every item a null content type.
 */
package com.norvitra.rmk.employee

object NullItemContentType : (Any) -> Any? {
    override operator fun invoke(item: Any): Any? = null
}
