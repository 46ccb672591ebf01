/*
 * Property reference that reads the timestamp from a ChatMessage.
 */
package com.norvitra.rmk.employee

private val mergeMatrixEventsTimestampSelector = ChatMessage::timestamp
