/*
 * Turns a per-manager key function into an index-based one; out-of-range indices throw.
 */
package com.norvitra.rmk.employee

private class ManagerAnalyticsListKey(
    private val key: (CoordinatorAnalyticsManager) -> Any,
    private val items: List<CoordinatorAnalyticsManager>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = this.key(items[index])
}
