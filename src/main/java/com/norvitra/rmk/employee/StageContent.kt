/*
 * Renders the detail area of one pipeline stage, choosing a branch from the stage's behaviorKey
 * and the card-loading flag. All state lives in MutableState holders supplied by the caller. This
 * code writes to them from coroutines launched on the given scope. The contract branch gets a
 * contract, generating one if none is cached, and passes the fetched document to viewDocument. The
 * card branches edit editingCard in place, save it through the repository, and then pass the
 * updated case to onUpdated.
 */
package com.norvitra.rmk.employee

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.norvitra.rmk.employee.deals.model.EmployeeDealCard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of a pipeline stage: contract files, a loading spinner or the card editor for the stage.
@Composable
internal fun AnimatedVisibilityScope.DealPipelineStageDetails(
    stage: EmployeeDealStage,
    busy: Boolean,
    palette: ThemePalette,
    textColor: Color,
    latestContract: MutableState<GeneratedContractResponse?>,
    viewingContractFormat: MutableState<CommercialProposalDocumentFormat?>,
    error: MutableState<String?>,
    coroutineScope: CoroutineScope,
    repository: EmployeeChatRepository,
    activeDeal: MutableState<EmployeeDealRoomPreview>,
    viewDocument: (GeneratedDocument) -> Unit,
    editingCard: MutableState<EmployeeDealCard?>,
    savingCard: MutableState<Boolean>,
    onUpdated: (EmployeeClientCasePreview) -> Unit,
    loadingContract: MutableState<Boolean>,
    loadingCard: MutableState<Boolean>,
) {
    // Only the exact key "documents.contract" shows contract files. Any other key falls through to
    // the spinner or the card editors, so a stage with an unrecognised key and a loaded card
    // renders nothing.
    if (stage.behaviorKey == "documents.contract") {
        val isLoading by loadingContract
        // This holds the draft dialog's open flag and lives only in this composition, so it resets
        // to false when the stage leaves the screen.
        val formingContract = remember { mutableStateOf(false) }
        val fileFormat by viewingContractFormat
        // Busy is a plain Boolean captured by value, so it is one of the keys; without it the
        // lambda would keep checking the value from its first composition.
        val loadContractFiles: (CommercialProposalDocumentFormat) -> Unit = remember(
            latestContract,
            busy,
            viewingContractFormat,
            error,
            coroutineScope,
            repository,
            activeDeal,
            viewDocument,
            loadingContract,
        ) {
            { format ->
                coroutineScope.launch {
                    // Re-checked inside the coroutine because the click can arrive while an action
                    // or a load is running and the button is not yet disabled.
                    if (busy || loadingContract.value) {
                        // A repeated pick during a load returns here without clearing the error or
                        // changing the highlighted format.
                        return@launch
                    }
                    // The flag is raised before the repository calls, so a later pick sees the
                    // load in progress and stops at the check above.
                    loadingContract.value = true
                    error.value = null
                    // Without a contract one is generated for the deal's case; then the file of the
                    // latest contract in the picked format is fetched and opened.
                    runCatching {
                        // When latestContract is null, the first pick generates a contract and
                        // caches it. A pick of another format then reuses it and only fetches that
                        // format's document. The format is recorded only on success, so a failed
                        // fetch keeps the previous highlight.
                        val caseId = activeDeal.value.caseId
                        (latestContract.value ?: repository.generateContract(caseId).also { latestContract.value = it })
                            .let { repository.generatedContractDocument(caseId, it, format) }
                    }
                        .onSuccess { document ->
                            viewingContractFormat.value = format
                            viewDocument(document)
                        }
                        .onFailure { error.value = it.message ?: "Не удалось загрузить документы" }
                    // This line runs after both success and failure, because runCatching turns a
                    // thrown exception into a failed Result instead of leaving the coroutine.
                    loadingContract.value = false
                }
            }
        }
        // The files stand above the draft's button: the animated container stacks its children.
        Column {
            // The list receives the cached contract, which stays null until one is generated or
            // loaded, and the format last opened successfully.
            PipelineContractFiles(
                contract = latestContract.value,
                isLoading = isLoading,
                activeFormat = fileFormat,
                enabled = !busy,
                accentColor = palette.roomsHeader,
                themePalette = palette,
                textColor = textColor,
                onOpenFiles = loadContractFiles,
            )
            // The draft behind the contract is filled in its own full-screen editor.
            TextButton(onClick = { formingContract.value = true }, enabled = !busy) { Text("Черновик договора", color = palette.tapBorder) }
        }
        if (formingContract.value) {
            // The dialog's closing callback hides it and hands loadLatestContract the same
            // contract, loading and error holders that the file list reads.
            ContractFormationDialog(activeDeal.value.caseId, repository, palette, textColor) {
                formingContract.value = false
                // A contract generated from the draft is the stage's latest from now on.
                coroutineScope.launch { loadLatestContract(repository, activeDeal.value.caseId, latestContract, loadingContract, error) }
            }
        }
    } else if (loadingCard.value) {
        // The spinner takes precedence over both card editors but not over the contract stage,
        // which ignores loadingCard.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = palette.roomsHeader,
                strokeWidth = 2.dp,
            )
        }
    } else {
        // A null card shows nothing, whatever the stage.
        val card = editingCard.value
        if (card != null) {
            if (stage.behaviorKey == "crm.initial_information") {
                // Each change from the editor replaces the held card, which recomposes the editor
                // with the new value.
                val updateCard: (EmployeeDealCard) -> Unit = remember(editingCard) {
                    { editingCard.value = it }
                }
                val saveCard: () -> Unit = remember(
                    editingCard,
                    savingCard,
                    error,
                    coroutineScope,
                    repository,
                    activeDeal,
                    onUpdated,
                ) {
                    {
                        coroutineScope.launch {
                            // This guard blocks overlapping saves; unlike the contract load, busy
                            // is not checked here.
                            if (savingCard.value) {
                                return@launch
                            }
                            savingCard.value = true
                            error.value = null
                            // The patch is built from editingCard when the coroutine runs, not
                            // from the card captured at composition, so the latest edits are sent.
                            // The non-null assertions depend on the editor being shown only while
                            // a card is held.
                            runCatching {
                                repository.updateDealInitialInformation(
                                    roomId = editingCard.value!!.roomId,
                                    patch = editingCard.value!!.toUnifiedInitialInformationPatch(),
                                )
                            }
                                .onSuccess { updated ->
                                    activeDeal.value = updated.updatedDeal
                                    // If a ribbon of the updated deal holds a card whose roomId
                                    // matches updatedCard, that card becomes the edited one. If
                                    // deals is null or nothing matches, the local card is kept
                                    // unchanged.
                                    editingCard.value = activeDeal.value
                                        .deals
                                        ?.flatMap(EmployeeDealRibbon::cards)
                                        ?.firstOrNull { it.roomId == updated.updatedCard.roomId }
                                        ?: editingCard.value
                                    // The parent receives the case data only after activeDeal and
                                    // the edited card have been replaced.
                                    onUpdated(updated.caseData)
                                }
                                .onFailure { error.value = it.message }
                            // On failure the error may be set to null when the exception has no
                            // message, unlike the contract branch, which falls back to fixed text.
                            savingCard.value = false
                        }
                    }
                }
                PipelinePrimaryInformationEditor(
                    card = card,
                    themePalette = palette,
                    textColor = textColor,
                    accent = palette.tapBorder,
                    saving = savingCard.value,
                    onChange = updateCard,
                    onSave = saveCard,
                )
            } else if (stage.behaviorKey == "crm.equipment_selection") {
                // This is the same replace-on-change handler as for initial information.
                val updateCard: (EmployeeDealCard) -> Unit = remember(editingCard) {
                    { editingCard.value = it }
                }
                val saveCard: () -> Unit = remember(
                    editingCard,
                    savingCard,
                    error,
                    coroutineScope,
                    repository,
                    activeDeal,
                    onUpdated,
                ) {
                    {
                        // Equipment saves go through saveStageDetails with the same holders,
                        // instead of the inline save used for initial information.
                        saveStageDetails(
                            coroutineScope = coroutineScope,
                            editingCard = editingCard,
                            savingCard = savingCard,
                            error = error,
                            repository = repository,
                            activeDeal = activeDeal,
                            onUpdated = onUpdated,
                        )
                    }
                }
                PipelineEquipmentEditor(
                    card = card,
                    themePalette = palette,
                    textColor = textColor,
                    accent = palette.tapBorder,
                    saving = savingCard.value,
                    onChange = updateCard,
                    onSave = saveCard,
                )
            }
        }
    }
}
