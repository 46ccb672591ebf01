/*
 * Maps an index to the key of the section at that position.
 */
package com.norvitra.rmk.employee

internal class SectionKeyAt(
    private val key: (CatalogSection) -> Any,
    private val items: List<CatalogSection>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
