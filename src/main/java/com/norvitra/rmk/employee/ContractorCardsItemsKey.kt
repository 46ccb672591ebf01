/*
 * Turns a per-contractor key function into an index-based one; out-of-range indices throw.
 */
package com.norvitra.rmk.employee

private class ContractorCardsItemsKey(
    private val key: (CoordinatorAnalyticsContractor) -> Any,
    private val items: List<CoordinatorAnalyticsContractor>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = this.key(items[index])
}
