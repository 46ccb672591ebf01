/*
 * Looks up a content type by list index: index i yields contentType(items[i]), and out-of-range
 * indices throw.
 */
package com.norvitra.rmk.employee.deals.ui

import com.norvitra.rmk.employee.DealDocumentVersion

class ItemContentType(
    private val contentType: (DealDocumentVersion) -> Any?,
    private val items: List<DealDocumentVersion>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
