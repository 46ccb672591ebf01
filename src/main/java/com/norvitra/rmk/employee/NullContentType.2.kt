package com.norvitra.rmk.employee

/**
 * Ignores its argument and always returns null.
 */
object NullContentType : Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? = null
}
