package com.norvitra.rmk.employee

/**
 * Adapts a per-entry key function to the index-based form a lazy list asks for.
 */
internal class EmployeeListItemKey(
    private val key: (EmployeeDirectoryEntry) -> Any,
    private val items: List<EmployeeDirectoryEntry>
) : (Int) -> Any {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
