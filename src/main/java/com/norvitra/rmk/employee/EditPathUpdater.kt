/*
 * Callback that writes each received path into the shared Compose state, replacing the earlier
 * value.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

private class EditPathUpdater(
    private val editPath: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(path: String) {
        editPath.value = path
    }
}
