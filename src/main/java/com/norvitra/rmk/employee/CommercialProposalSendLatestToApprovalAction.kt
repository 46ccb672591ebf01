/*
 * Packages sendLatestToApproval as a () -> Unit callback. It holds the scope, repository, deal and
 * the UI state holders until it is invoked, and it adds no logic of its own.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CommercialProposalSendLatestToApprovalAction(
    private val scope: CoroutineScope,
    private val latestProposalId: MutableState<String>,
    private val sendingToDealChat: MutableState<Boolean>,
    private val generatingDocuments: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val success: MutableState<String?>,
    private val repository: EmployeeChatRepository,
    private val deal: EmployeeDealRoomPreview,
    private val activeFormat: MutableState<CommercialProposalDocumentFormat>,
    private val onProposalChanged: (EmployeeClientCasePreview) -> Unit,
    private val latestProposalNumber: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Arguments go through in constructor order. latestProposalId and activeFormat are
        // MutableState, so the call uses the values they hold at the moment of the tap, not at
        // construction.
        sendLatestToApproval(
            scope,
            latestProposalId,
            sendingToDealChat,
            generatingDocuments,
            error,
            success,
            repository,
            deal,
            activeFormat,
            onProposalChanged,
            latestProposalNumber,
        )
    }
}
