package com.norvitra.rmk.employee

/**
 * Ignores its argument and returns null for any item.
 */
internal object ItemsDefaultLambda : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = null
}
