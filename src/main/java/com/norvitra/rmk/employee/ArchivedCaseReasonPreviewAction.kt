/*
 * Stores its captured case in a shared Compose state holder whenever it is called as a no-argument
 * callback.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

private class ArchivedCaseReasonPreviewAction(
    private val clientCase: EmployeeClientCasePreview,
    private val reasonPreview: MutableState<EmployeeClientCasePreview?>
) : () -> Unit {
    override fun invoke() {
        // Shows the archive reason for this case
        reasonPreview.value = clientCase
    }
}
