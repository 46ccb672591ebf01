package com.norvitra.rmk.employee

// Default content type for lazy items: every item gets none.
private object DealPreviewNullKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item, even null, yields null.
     */
    override fun invoke(item: Any?): Any? = null
}
