/*
 * Maps an index to the content type of the section at that position.
 */
package com.norvitra.rmk.employee

internal class SectionContentTypeAt(
    private val contentType: (CatalogSection) -> Any?,
    private val items: List<CatalogSection>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
