/*
 * Wraps generateDocuments as a no-argument () -> Unit callback so it can be used where a plain
 * click handler is expected. The constructor captures every argument, and invoke forwards them
 * unchanged and in declaration order.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CommercialProposalGenerateDocumentsAction(
    private val canCreate: Boolean,
    private val scope: CoroutineScope,
    private val generatingDocuments: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val success: MutableState<String?>,
    private val repository: EmployeeChatRepository,
    private val deal: EmployeeDealRoomPreview,
    private val proposalPayload: CommercialProposalCreateRequest,
    private val onProposalChanged: (EmployeeClientCasePreview) -> Unit,
    private val activeFormat: MutableState<CommercialProposalDocumentFormat>,
    private val activeDocument: MutableState<GeneratedDocument?>,
    private val latestProposalId: MutableState<String>,
    private val latestProposalNumber: MutableState<String?>,
    private val formDirty: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // canCreate, deal and proposalPayload are fixed when the object is built, so a changed
        // payload needs a new instance. The MutableState arguments are passed by reference, so
        // generateDocuments reads and updates their current values.
        generateDocuments(
            canCreate,
            scope,
            generatingDocuments,
            error,
            success,
            repository,
            deal,
            proposalPayload,
            onProposalChanged,
            activeFormat,
            activeDocument,
            latestProposalId,
            latestProposalNumber,
            formDirty,
        )
    }
}
