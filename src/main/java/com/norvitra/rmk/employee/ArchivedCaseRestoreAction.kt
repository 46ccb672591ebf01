/*
 * Binds one case to the restore handler, giving a no-argument callback that passes that case on
 * each call.
 */
package com.norvitra.rmk.employee

private class ArchivedCaseRestoreAction(
    private val onRestore: (EmployeeClientCasePreview) -> Unit,
    private val clientCase: EmployeeClientCasePreview
) : () -> Unit {
    override fun invoke() {
        onRestore(clientCase)
    }
}
