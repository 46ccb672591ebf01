/*
 * Builds each lazy-list key by passing the index and its message to key.
 */
package com.norvitra.rmk.employee

private class EmployeeChatItemKey(
    private val key: (Int, ChatMessage) -> Any,
    private val items: List<ChatMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
