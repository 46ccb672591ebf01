package com.norvitra.rmk.employee

/**
 * Key function for the request preview list that provides no key for any item.
 */
object NullKeyFunction : (Any?) -> Any? {
    /**
     * Returning null for every item gives no item its own key, so rows are told apart by position
     * only.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
