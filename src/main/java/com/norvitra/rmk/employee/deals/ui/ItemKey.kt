/*
 * Looks up a key by list index: index i yields key(items[i]), and out-of-range indices throw.
 */
package com.norvitra.rmk.employee.deals.ui

import com.norvitra.rmk.employee.DealDocumentVersion

class ItemKey(
    private val key: (DealDocumentVersion) -> Any,
    private val items: List<DealDocumentVersion>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
