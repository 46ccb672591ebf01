/*
 * Opens the chat for a task's source case, matching sourceId to caseId: a deal chat when the case
 * has a deal, otherwise a new-request chat.
 */
package com.norvitra.rmk.employee

internal suspend fun openTaskCaseChat(
    chatRepository: EmployeeChatRepository?,
    task: EmployeeTask,
    onOpenClientChat: (EmployeeChatTarget) -> Unit,
) {
    // Without a repository, a case list or a matching case, no callback fires.
    val repository = chatRepository ?: return
    val cases = repository.loadClientCases() ?: return
    val caseId = task.sourceId
    val preview = cases.firstOrNull { it.caseId == caseId } ?: return
    val deal = preview.toDealPreview()
    if (deal != null) {
        onOpenClientChat(EmployeeChatTarget.Deal(deal))
    } else {
        onOpenClientChat(EmployeeChatTarget.NewRequest(preview))
    }
}
