/*
 * Click callback that hands only the pair's first string to onSelect and ignores the second.
 */
package com.norvitra.rmk.employee

import kotlin.Pair

private class CatalogSelectionDialogOnSelect(
    private val onSelect: (String) -> Unit,
    private val value: Pair<String, String>,
) : () -> Unit {
    override operator fun invoke() {
        onSelect(value.first)
    }
}
