/*
 * Finds the client case with the given id and opens its deal chat, returning early if anything is
 * missing.
 */
package com.norvitra.rmk.employee

private suspend fun openClientCaseChat(
    chatRepository: EmployeeChatRepository?,
    caseId: String,
    onOpenClientChat: (EmployeeChatTarget) -> Unit,
) {
    val repository = chatRepository ?: return
    val cases = repository.loadClientCases() ?: return
    val preview = cases.firstOrNull { it.caseId == caseId } ?: return
    // A case with no deal preview opens nothing.
    preview.toDealPreview()?.let { onOpenClientChat(EmployeeChatTarget.Deal(it)) }
}
