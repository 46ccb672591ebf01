package com.norvitra.rmk.employee.deals.ui

// Default content type for list items: none.
object NullContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all items under one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
