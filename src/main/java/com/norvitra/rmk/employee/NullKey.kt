/*
 * Function object that ignores its argument and always returns null.
 */
package com.norvitra.rmk.employee

private object NullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
