package com.norvitra.rmk.employee

// Default content type for list items: every item maps to null.
internal object ContractorCardsItemsNullKey : (Any?) -> Nothing? {
    /**
     * Being an object, one shared instance serves every caller.
     */
    override fun invoke(item: Any?): Nothing? = null
}
