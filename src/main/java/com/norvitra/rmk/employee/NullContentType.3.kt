package com.norvitra.rmk.employee

/**
 * Ignores its argument and always returns null, whatever the index.
 */
private object NullContentType : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
