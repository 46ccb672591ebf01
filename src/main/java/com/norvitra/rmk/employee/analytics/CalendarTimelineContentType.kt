/*
 * Maps a list index to the content type of the item there, using the given function.
 */
package com.norvitra.rmk.employee.analytics

private class CalendarTimelineContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
