/*
 * Opens a direct chat with a company's client contact. On success it passes the room to the
 * navigation callback. On failure it posts a negative notice. Afterwards it releases the shared
 * chat-opening slot so cards can start another open.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

internal suspend fun openClientChat(
    chatRepository: EmployeeChatRepository?,
    company: ContractorCompany,
    onOpenClientChat: (EmployeeChatTarget) -> Unit,
    contact: ContractorClientContact,
    notice: MutableState<ContractorNotice?>,
    chatOpeningInn: MutableState<String?>,
) {
    runCatching {
        // A null repository becomes an IllegalStateException inside runCatching. It surfaces as a
        // failure notice with this message rather than a crash.
        val openedChatRepository = checkNotNull(chatRepository) { "SayChat ещё не готов" }
        // The value returned for the company INN becomes the roomId of the direct target built
        // below.
        openedChatRepository.openClientDm(company.inn)
    }.onSuccess { result ->
        onOpenClientChat(
            EmployeeChatTarget.Direct(
                employee = EmployeeDirectoryEntry(
                    accountId = contact.accountId,
                    fullName = contact.fullName,
                    corporateEmail = "",
                    phone = contact.phone,
                    matrixUserId = contact.matrixUserId,
                    avatarMxc = contact.avatarMxc,
                ),
                roomId = result,
            ),
        )
    }.onFailure { error ->
        notice.value = ContractorNotice(error.message ?: "Не удалось открыть SayChat", positive = false)
    }
    // Reached after either branch returns normally, which frees the slot set by
    // OpenClientChatAction.
    chatOpeningInn.value = null
}
