/*
 * Maps an index to the content type of the product at that position.
 */
package com.norvitra.rmk.employee

internal class ProductContentTypeAt(
    private val contentType: (CatalogProductSummary) -> Any?,
    private val items: List<CatalogProductSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
