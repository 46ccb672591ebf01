/*
 * Turns viewLatestDocument into a () -> Unit click handler. It adds nothing of its own and
 * forwards its ten captured arguments on each invocation.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CommercialProposalViewLatestDocumentAction(
    private val scope: CoroutineScope,
    private val latestProposalId: MutableState<String>,
    private val viewingDocument: MutableState<Boolean>,
    private val sendingToDealChat: MutableState<Boolean>,
    private val generatingDocuments: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val repository: EmployeeChatRepository,
    private val deal: EmployeeDealRoomPreview,
    private val activeDocument: MutableState<GeneratedDocument?>,
    private val viewDocument: (GeneratedDocument) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // viewingDocument, sendingToDealChat and generatingDocuments are passed together, so
        // viewLatestDocument receives the other busy flags as well as its own.
        viewLatestDocument(
            scope,
            latestProposalId,
            viewingDocument,
            sendingToDealChat,
            generatingDocuments,
            error,
            repository,
            deal,
            activeDocument,
            viewDocument,
        )
    }
}
