package com.norvitra.rmk.employee

// Default selector used when no explicit key or content type is given.
private object DefaultItemKey : (Any) -> Any? {
    /**
     * Returns null for every item, so no key is supplied.
     */
    override fun invoke(item: Any): Any? = null
}
