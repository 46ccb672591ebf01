package com.norvitra.rmk.employee

/**
 * Index-based content-type lookup over items that returns null for every valid index.
 */
private class EmployeeChatItemContentType(
    private val items: List<ChatMessage>,
) : (Int) -> Any? {
    // Items have no content type; the element is still read so out-of-range indices fail.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
