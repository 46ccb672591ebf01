/*
 * Packs the arguments of viewProposal into a function object, so it can be passed wherever a
 * no-argument callback is expected.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class ViewProposalAction(
    private val busy: Boolean,
    private val coroutineScope: CoroutineScope,
    private val activeDeal: MutableState<EmployeeDealRoomPreview>,
    private val viewingProposal: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val viewDocument: (GeneratedDocument) -> Unit,
    private val repository: EmployeeChatRepository,
) : () -> Unit {
    /**
     * Busy is fixed when the instance is built, so this call uses that value until a new instance
     * is made.
     */
    override fun invoke() {
        viewProposal(
            busy,
            coroutineScope,
            activeDeal,
            viewingProposal,
            error,
            viewDocument,
            repository,
        )
    }
}
