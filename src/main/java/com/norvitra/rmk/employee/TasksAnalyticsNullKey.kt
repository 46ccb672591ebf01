/*
 * Supplies a key function that ignores its argument and always returns null.
 */
package com.norvitra.rmk.employee

private val TasksAnalyticsNullKey: (Any?) -> Nothing? = { null }
