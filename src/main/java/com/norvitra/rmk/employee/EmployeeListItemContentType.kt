package com.norvitra.rmk.employee

/**
 * Index-based wrapper for a per-entry content type; a null result is passed through.
 */
internal class EmployeeListItemContentType(
    private val contentType: (EmployeeDirectoryEntry) -> Any?,
    private val items: List<EmployeeDirectoryEntry>
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
