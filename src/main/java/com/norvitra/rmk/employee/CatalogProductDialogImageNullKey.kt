package com.norvitra.rmk.employee

// Default item key: no explicit key for any item.
object CatalogProductDialogImageNullKey : (Any?) -> Nothing? {
    /**
     * Returning null leaves Compose to key each item by its position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
