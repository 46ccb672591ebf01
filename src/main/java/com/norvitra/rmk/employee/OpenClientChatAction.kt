/*
 * Click handler for a card's chat button. It claims the shared chatOpeningInn slot, then launches
 * openClientChat on the screen scope. That call resets the slot to null at its end.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenClientChatAction(
    private val company: ContractorCompany,
    private val scope: CoroutineScope,
    private val chatOpeningInn: MutableState<String?>,
    private val chatRepository: EmployeeChatRepository?,
    private val onOpenClientChat: (EmployeeChatTarget) -> Unit,
    private val notice: MutableState<ContractorNotice?>,
) : () -> Unit {
    override fun invoke() {
        // A company without a contact does nothing and leaves the busy slot untouched.
        val contact = company.contact ?: return
        if (getChatOpeningInn(chatOpeningInn) != null) return
        // Set before launching, so a second quick click on any card already sees the slot taken.
        setChatOpeningInn(chatOpeningInn, company.inn)
        scope.launch {
            openClientChat(
                chatRepository = chatRepository,
                company = company,
                onOpenClientChat = onOpenClientChat,
                contact = contact,
                notice = notice,
                chatOpeningInn = chatOpeningInn,
            )
        }
    }
}
