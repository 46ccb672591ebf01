/*
 * Maps an index to the key of the product at that position.
 */
package com.norvitra.rmk.employee

internal class ProductKeyAt(
    private val key: (CatalogProductSummary) -> Any,
    private val items: List<CatalogProductSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
