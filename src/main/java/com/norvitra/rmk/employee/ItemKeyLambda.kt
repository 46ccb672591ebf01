package com.norvitra.rmk.employee

/**
 * Looks up items[index], so an index outside items throws.
 */
private class ItemKeyLambda(
    private val key: (OrganizerNote) -> Any,
    private val items: List<OrganizerNote>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
