/*
 * Adapts a per-manager content-type function to an index-based one by looking up items[index]
 * first.
 */
package com.norvitra.rmk.employee

private class ManagerAnalyticsListContentType(
    private val contentType: (CoordinatorAnalyticsManager) -> Any?,
    private val items: List<CoordinatorAnalyticsManager>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
