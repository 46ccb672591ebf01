package com.norvitra.rmk.employee

/**
 * Resolves the content type through items[index]; indices outside items throw.
 */
private class ItemContentTypeLambda(
    private val contentType: (OrganizerNote) -> Any?,
    private val items: List<OrganizerNote>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
