/*
 * Maps an index to the key of that list item; an out-of-range index throws.
 */
package com.norvitra.rmk.employee.analytics

private class CalendarTimelineItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
