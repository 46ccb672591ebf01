/*
 * A key function that ignores its item and always returns null.
 */
package com.norvitra.rmk.employee.analytics

private object CalendarTimelineDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
