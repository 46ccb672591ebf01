package com.norvitra.rmk.employee

/** Default content type for list items: every item yields null. */
private object NullItemValue : (Any?) -> Any? {
    /**
     * Ignores the item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
