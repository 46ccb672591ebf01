/*
 * Adapts a per-contractor content-type function to an index-based one by looking up items[index]
 * first.
 */
package com.norvitra.rmk.employee

private class ContractorCardsItemsContentType(
    private val contentType: (CoordinatorAnalyticsContractor) -> Any?,
    private val items: List<CoordinatorAnalyticsContractor>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
