/*
 * Shows a deal's pipeline stages in a full-screen dialog, where an employee can open stage
 * details, edit and save the deal card, view the commercial proposal and contract files, and split
 * equipment off into a separate deal; a second dialog turns a request into a deal. State lives in
 * MutableState holders remembered in DealPipelineDialog and passed by reference to plain helper
 * functions and to the DealPipelineStageHeaderClick handler, which write loading flags, results
 * and the shared error message back into them. Most network actions follow one pattern: check a
 * busy flag, set it, clear the error, launch on the composition's coroutine scope, store the
 * result or the failure message, then reset the flag. Saving the card reloads the client cases and
 * pushes the matching case into the local active deal and out to the caller.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Dialog
import com.norvitra.rmk.employee.deals.model.EmployeeDealCard
import com.norvitra.rmk.employee.deals.model.EmployeeDealEquipmentItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One deal of a room with its cards, as the unified deal model lists them. */
data class EmployeeDealRibbon(val cards: List<EmployeeDealCard>)

/** The initial-information fields of a deal card, sent on their own. */
@Serializable
data class DealInitialInformationPatch(
    @SerialName("contact_full_name") val contactFullName: String,
    @SerialName("contact_phone") val contactPhone: String,
    @SerialName("contact_phone_secondary") val contactPhoneSecondary: String,
    @SerialName("contact_email") val contactEmail: String,
    @SerialName("contractor_inn") val contractorInn: String,
    @SerialName("lead_source") val leadSource: String?,
    @SerialName("equipment_request") val equipmentRequest: String?,
    @SerialName("client_type") val clientType: String?,
    @SerialName("client_source") val clientSource: String?,
    @SerialName("notes") val notes: String?,
)

/** What saving the initial information gives back: the deal, its saved card and the case. */
class DealInitialInformationUpdate(
    val updatedDeal: EmployeeDealRoomPreview,
    val updatedCard: EmployeeDealCard,
    val caseData: EmployeeClientCasePreview,
)

/**
 * Only the five contact and contractor strings are trimmed, so " Ivan " is sent as "Ivan". The
 * nullable fields are passed unchanged, so a null stays null and is never sent as an empty string.
 */
internal fun EmployeeDealCard.toUnifiedInitialInformationPatch() = DealInitialInformationPatch(
    contactFullName.trim(), contactPhone.trim(), contactPhoneSecondary.trim(), contactEmail.trim(), contractorInn.trim(),
    leadSource, equipmentRequest, clientType, clientSource, notes,
)

/**
 * Gives the id of the stage whose details are open, or null when every stage is collapsed.
 */
internal fun readExpandedStageId(state: MutableState<String?>): String? = state.value

/**
 * Opens or closes a stage's details; opening the contract stage loads the latest contract, any
 * other stage the deal card.
 */
internal class DealPipelineStageHeaderClick(
    private val stage: EmployeeDealStage,
    private val busy: Boolean,
    private val scope: CoroutineScope,
    private val expandedStageId: MutableState<String?>,
    private val latestContract: MutableState<GeneratedContractResponse?>,
    private val loadingContract: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val repository: EmployeeChatRepository,
    private val activeDeal: MutableState<EmployeeDealRoomPreview>,
    private val editingCard: MutableState<EmployeeDealCard?>,
    private val loadingCard: MutableState<Boolean>,
) : () -> Unit {
    /**
     * A header tap toggles the stage. A second tap on the open stage only collapses it, and no
     * load runs. Tapping a different stage moves the expansion there and starts a fresh load.
     */
    override fun invoke() {
        // While busy, the tap is ignored completely, so the open stage can neither change nor
        // close during a save or a supplement creation, or when the employee cannot manage the
        // deal.
        if (busy) return
        if (expandedStageId.value == stage.id) {
            expandedStageId.value = null
            return
        }
        // The expansion is set before the coroutine starts, so the details open at once and show
        // their loading state while the request runs.
        expandedStageId.value = stage.id
        // This clears an error left by an earlier action, so a message shown after the load
        // belongs to this stage.
        error.value = null
        // The case id is read before launching, so the request targets the deal that was shown at
        // the moment of the tap.
        val caseId = activeDeal.value.caseId
        scope.launch {
            // Only a stage whose behaviorKey is exactly "documents.contract" loads the contract.
            // Every other stage, including ones with no details of their own, loads the deal card
            // into editingCard.
            if (stage.behaviorKey == "documents.contract") {
                loadLatestContract(repository, caseId, latestContract, loadingContract, error)
            } else {
                // The loaded card replaces any edits still held in editingCard, so switching
                // stages throws away unsaved changes.
                loadingCard.value = true
                runCatching { repository.loadDealCard(caseId) }
                    .onSuccess { editingCard.value = it }
                    .onFailure { error.value = it.message ?: "Не удалось загрузить карточку" }
                // The flag is reset after either outcome, so a failed load does not leave the
                // spinner running.
                loadingCard.value = false
            }
        }
    }
}

/** Loads the deal's latest generated contract into the contract stage. */
internal suspend fun loadLatestContract(
    repository: EmployeeChatRepository,
    caseId: String,
    latestContract: MutableState<GeneratedContractResponse?>,
    loadingContract: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // On failure, latestContract keeps its previous value and only the error message changes, so
    // an earlier contract stays on screen.
    loadingContract.value = true
    runCatching { repository.loadLatestGeneratedContract(caseId) }
        .onSuccess { latestContract.value = it }
        .onFailure { error.value = it.message ?: "Не удалось загрузить договор" }
    loadingContract.value = false
}

/** A passed stage shows a check, any other its number. */
@Composable
internal fun DealPipelineStageMarker(isPassed: Boolean, palette: ThemePalette, index: Int, isCurrent: Boolean, textColor: Color) {
    // The current stage always shows its number, even when it is also marked passed. The check is
    // only for stages that are passed and not current.
    if (isPassed && !isCurrent) {
        ComposableSingletonsDealPipelineUi.passedStageCheck()
    } else {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The index is zero-based, so the first stage (index 0) is labelled "1". The current
            // stage's digit is coloured to contrast with palette.tapBorder; other stages use the
            // given text colour.
            Text("${index + 1}", color = if (isCurrent) contrastingContentColor(palette.tapBorder) else textColor, fontSize = 12.sp, fontWeight = FontWeight.Black)
        }
    }
}

/**
 * The button shows the proposal number with a "КП №" prefix. It is disabled while loading, so a
 * second tap cannot start another request.
 */
@Composable
internal fun PipelineProposalButton(proposalNumber: String, loading: Boolean, enabled: Boolean, color: Color, textColor: Color, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, enabled = enabled && !loading, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        // The small spinner sits in front of the label only while loading, and the label's start
        // padding keeps the two apart.
        if (loading) CircularProgressIndicator(Modifier.size(16.dp), color = color, strokeWidth = 2.dp)
        Text("КП №$proposalNumber", color = textColor, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 6.dp))
    }
}

/** Opens the deal's submitted commercial proposal in the format it was sent in. */
internal fun viewProposal(
    busy: Boolean,
    coroutineScope: CoroutineScope,
    activeDeal: MutableState<EmployeeDealRoomPreview>,
    viewingProposal: MutableState<Boolean>,
    error: MutableState<String?>,
    viewDocument: (GeneratedDocument) -> Unit,
    repository: EmployeeChatRepository,
) {
    // The function does nothing when the deal has no commercial proposal. It checks this before
    // the busy flags, so no error is cleared in that case.
    val deal = activeDeal.value
    val proposal = deal.commercialProposal ?: return
    // The viewingProposal flag guards against a double tap while the document request is still
    // running.
    if (busy || viewingProposal.value) return
    viewingProposal.value = true
    error.value = null
    // The format is matched by comparing each entry's apiValue with the proposal's
    // submittedFormat. When nothing matches, for example a null or unknown value, the PDF format
    // is used.
    val format = CommercialProposalDocumentFormat.entries.firstOrNull { it.apiValue == proposal.submittedFormat } ?: CommercialProposalDocumentFormat.Pdf
    coroutineScope.launch {
        runCatching { repository.commercialProposalDocument(deal.caseId, proposal.proposalId, format) }
            .onSuccess(viewDocument)
            .onFailure { error.value = it.message ?: "Не удалось открыть КП" }
        // The flag is reset after success or failure, so the proposal can be opened again.
        viewingProposal.value = false
    }
}

/** The generated contract's number and its two files; a tap opens (or first generates) one. */
@Composable
internal fun PipelineContractFiles(
    contract: GeneratedContractResponse?,
    isLoading: Boolean,
    activeFormat: CommercialProposalDocumentFormat?,
    enabled: Boolean,
    accentColor: Color,
    themePalette: ThemePalette,
    textColor: Color,
    onOpenFiles: (CommercialProposalDocumentFormat) -> Unit,
) {
    // The column shows a spinner while the contract loads, then the contract number or a "not yet
    // generated" note, then one button for each document format.
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (isLoading) CircularProgressIndicator(Modifier.size(22.dp), color = accentColor, strokeWidth = 2.dp)
        Text(contract?.let { "Договор №${it.contractNumber}" } ?: "Договор ещё не сформирован", color = textColor, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A button is created for every entry of CommercialProposalDocumentFormat, and each is
            // labelled with its upper-cased extension. The format currently being opened is
            // highlighted with tapBorder instead of the accent colour.
            CommercialProposalDocumentFormat.entries.forEach { format ->
                val active = format == activeFormat
                // All format buttons are disabled while the contract loads, and also whenever the
                // caller passes enabled = false.
                Button(
                    onClick = { onOpenFiles(format) },
                    enabled = enabled && !isLoading,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (active) themePalette.tapBorder else accentColor,
                        contentColor = contrastingContentColor(if (active) themePalette.tapBorder else accentColor),
                    ),
                ) { Text(format.extension.uppercase()) }
            }
        }
    }
}

/**
 * Edits five fields of the card locally. Each keystroke hands a modified copy to onChange, and
 * nothing reaches the server until onSave runs.
 */
@Composable
internal fun PipelinePrimaryInformationEditor(
    card: EmployeeDealCard,
    themePalette: ThemePalette,
    textColor: Color,
    accent: Color,
    saving: Boolean,
    onChange: (EmployeeDealCard) -> Unit,
    onSave: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        OutlinedTextField(card.contactFullName, { onChange(card.copy(contactFullName = it)) }, label = { Text("Контактное лицо") }, enabled = !saving)
        OutlinedTextField(card.contactPhone, { onChange(card.copy(contactPhone = it)) }, label = { Text("Телефон") }, enabled = !saving)
        OutlinedTextField(card.contactEmail, { onChange(card.copy(contactEmail = it)) }, label = { Text("Почта") }, enabled = !saving)
        // A null equipment request or note is shown as empty. After the first edit, the field
        // holds a string rather than null, even an empty one.
        OutlinedTextField(card.equipmentRequest.orEmpty(), { onChange(card.copy(equipmentRequest = it)) }, label = { Text("Запрос на оборудование") }, enabled = !saving)
        OutlinedTextField(card.notes.orEmpty(), { onChange(card.copy(notes = it)) }, label = { Text("Заметки") }, enabled = !saving)
        StageSaveButton(accent, saving, onSave)
    }
}

@Composable
private fun StageSaveButton(accent: Color, saving: Boolean, onSave: () -> Unit) {
    // The save button is disabled while a save runs, and its label changes to show progress.
    Button(onClick = onSave, enabled = !saving, colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = contrastingContentColor(accent))) {
        Text(if (saving) "Сохранение…" else "Сохранить")
    }
}

/**
 * Edits the card's equipment list by position. Each change passes a whole new list inside a copied
 * card to onChange, and the list is saved only through onSave.
 */
@Composable
internal fun PipelineEquipmentEditor(
    card: EmployeeDealCard,
    themePalette: ThemePalette,
    textColor: Color,
    accent: Color,
    saving: Boolean,
    onChange: (EmployeeDealCard) -> Unit,
    onSave: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Rows are addressed by index, so each handler captures its row's position at the time of
        // composition.
        card.equipmentItems.forEachIndexed { index, item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    item.name,
                    { name -> onChange(card.copy(equipmentItems = card.equipmentItems.mapIndexed { at, old -> if (at == index) old.copy(name = name) else old })) },
                    label = ComposableSingletonsDealPipelineUi.equipmentNameLabel,
                    enabled = !saving,
                    modifier = Modifier.weight(1f),
                )
                // Removal keeps every item except the one at this index. For example, deleting
                // index 1 from [A, B, C] leaves [A, C].
                IconButton(
                    onClick = { onChange(card.copy(equipmentItems = card.equipmentItems.filterIndexed { at, _ -> at != index })) },
                    enabled = !saving,
                    content = ComposableSingletonsDealPipelineUi.deleteItemIcon,
                )
            }
        }
        // A default EmployeeDealEquipmentItem is added at the end of the list.
        TextButton(
            onClick = { onChange(card.copy(equipmentItems = card.equipmentItems + EmployeeDealEquipmentItem())) },
            enabled = !saving,
            content = ComposableSingletonsDealPipelineUi.addItemButtonContent,
        )
        StageSaveButton(accent, saving, onSave)
    }
}

/** Saves the edited card of the equipment stage and hands the refreshed case on. */
internal fun saveStageDetails(
    coroutineScope: CoroutineScope,
    editingCard: MutableState<EmployeeDealCard?>,
    savingCard: MutableState<Boolean>,
    error: MutableState<String?>,
    repository: EmployeeChatRepository,
    activeDeal: MutableState<EmployeeDealRoomPreview>,
    onUpdated: (EmployeeClientCasePreview) -> Unit,
) {
    // The function returns if no card has been loaded yet. It also returns if a save is already
    // running, so a second tap cannot start a second save.
    val card = editingCard.value ?: return
    if (savingCard.value) return
    savingCard.value = true
    error.value = null
    // The card saved is whatever editingCard held when the tap happened. Edits made after that are
    // not part of this request.
    coroutineScope.launch {
        runCatching {
            val caseId = activeDeal.value.caseId
            // The card returned by the server replaces the local copy. This happens even if the
            // case reload below fails.
            editingCard.value = repository.updateDealCard(caseId, card)
            // All client cases are reloaded and the one with this case id is picked. If none
            // matches, first throws, and runCatching turns that into the shown error.
            repository.loadClientCases().first { it.caseId == caseId }
        }.onSuccess { case ->
            case.toDealPreview()?.let { activeDeal.value = it }
            onUpdated(case)
        }.onFailure { error.value = it.message ?: "Не удалось сохранить этап" }
        // Reset after either outcome, so the save button works again.
        savingCard.value = false
    }
}

/**
 * These are thin accessors over the dialog's state holders. Each one only reads or assigns value
 * and performs no checks.
 */
internal fun readActiveDeal(state: MutableState<EmployeeDealRoomPreview>): EmployeeDealRoomPreview = state.value
internal fun setActiveDeal(state: MutableState<EmployeeDealRoomPreview>, value: EmployeeDealRoomPreview) {
    state.value = value
}
internal fun setCreatedSupplementNumber(state: MutableState<Long?>, value: Long?) {
    state.value = value
}
internal fun setShowSupplementEditor(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun setSupplementError(state: MutableState<String?>, value: String?) {
    state.value = value
}
internal fun setCreatingSupplement(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun readSupplementalEquipmentNames(state: MutableState<List<String>>): List<String> = state.value
internal fun writeSupplementalEquipmentNames(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

/**
 * Renders the icon used on the button that removes a supplement name.
 */
@Composable
internal fun SupplementalRemoveIcon() = ComposableSingletonsDealPipelineUi.removeSupplementIcon()

/**
 * The deal's pipeline as stage cards: past, current and upcoming; the initial information,
 * equipment and contract stages open their details. Below them, equipment can be split off into
 * a separate deal.
 */
@Composable
internal fun DealPipelineDialog(
    deal: EmployeeDealRoomPreview,
    session: EmployeeSession,
    repository: EmployeeChatRepository,
    canManage: Boolean,
    palette: ThemePalette,
    textColor: Color,
    onDealUpdated: (EmployeeClientCasePreview) -> Unit,
    onClientCaseAssigned: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The local copy is seeded from the deal only once. After that it follows saved updates, not
    // later values of the deal parameter.
    val activeDeal = remember { mutableStateOf(deal) }
    val expandedStageId = remember { mutableStateOf<String?>(null) }
    val latestContract = remember { mutableStateOf<GeneratedContractResponse?>(null) }
    val loadingContract = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val editingCard = remember { mutableStateOf<EmployeeDealCard?>(null) }
    val loadingCard = remember { mutableStateOf(false) }
    val viewingProposal = remember { mutableStateOf(false) }
    val viewingContractFormat = remember { mutableStateOf<CommercialProposalDocumentFormat?>(null) }
    val savingCard = remember { mutableStateOf(false) }
    val viewDocument = rememberDocumentViewer()
    val showSupplementEditor = remember { mutableStateOf(false) }
    // The list starts with one empty name, so the supplement editor opens with a single field.
    val supplementNames = remember { mutableStateOf(listOf("")) }
    val createdSupplementNumber = remember { mutableStateOf<Long?>(null) }
    val supplementError = remember { mutableStateOf<String?>(null) }
    val creatingSupplement = remember { mutableStateOf(false) }
    // Every saved case first refreshes the local deal, when it converts to a preview, and then
    // goes to the parent.
    val onUpdated: (EmployeeClientCasePreview) -> Unit = { case ->
        case.toDealPreview()?.let { activeDeal.value = it }
        onDealUpdated(case)
    }
    val current = activeDeal.value
    // Stages are ordered by position. currentIndex is -1 when the deal's current stage id is not
    // in its pipeline.
    val stages = current.pipeline.sortedBy { it.position }
    val currentIndex = stages.indexOfFirst { it.id == current.stage.id }
    // Stage interaction is blocked for employees who cannot manage the deal, and for everyone
    // while a card save or supplement creation runs.
    val busy = !canManage || savingCard.value || creatingSupplement.value
    // A full-screen dialog: the stage cards animate their size, which needs steady constraints.
    Dialog(onDismissRequest = { if (!savingCard.value && !creatingSupplement.value) onDismiss() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize().padding(12.dp), shape = RoundedCornerShape(20.dp), color = palette.background) {
            Column(Modifier.padding(12.dp)) {
                Text("Этапы сделки", color = textColor, fontSize = 18.sp, fontWeight = FontWeight.Black)
                // One shared error line shows the latest failure from any stage action.
                error.value?.let { Text(it, color = organizerDeleteRed, fontSize = 12.sp) }
                val rows = StageItemContent(
                    stages, currentIndex, palette, textColor, expandedStageId, busy, latestContract, loadingContract, error, scope, repository,
                    activeDeal, editingCard, loadingCard, viewingProposal, viewDocument, viewingContractFormat, savingCard, onUpdated,
                )
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One row per stage. The lambda passed for keys maps a stage to its id, and
                    // the stage rows are followed by one extra item for the supplement section.
                    items(stages.size, key = StageItemKey({ _, stage -> (stage as EmployeeDealStage).id }, stages), contentType = StageItemContentType(stages)) { rows(this, it) }
                    item {
                        createdSupplementNumber.value?.let {
                            // The new deal number is zero-padded to six digits, so 42 shows as
                            // "000042". Longer numbers are shown unchanged.
                            Text("Создана отдельная сделка №${it.toString().padStart(6, '0')}", color = palette.tapBorder, fontWeight = FontWeight.Bold)
                        }
                        // The entry button is offered only to employees who can manage the deal,
                        // and only while the editor is closed.
                        if (canManage && !showSupplementEditor.value) {
                            TextButton(onClick = { showSupplementEditor.value = true }) { Text("Отдельная сделка на дополнение", color = palette.tapBorder) }
                        }
                        if (showSupplementEditor.value) {
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                val names = supplementNames.value
                                names.forEachIndexed { index, name ->
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        OutlinedTextField(
                                            name,
                                            EquipmentNameChangeHandler(supplementNames, index),
                                            label = ComposableSingletonsDealPipelineUi.equipmentNameLabel,
                                            enabled = !creatingSupplement.value,
                                            modifier = Modifier.weight(1f),
                                        )
                                        // The remove button appears only when there is more than
                                        // one name, so at least one field always remains.
                                        if (names.size > 1) SupplementalEquipmentRemoveButton(supplementNames, index, creatingSupplement.value)
                                    }
                                }
                                TextButton(
                                    onClick = { supplementNames.value = supplementNames.value + "" },
                                    enabled = !creatingSupplement.value,
                                    content = ComposableSingletonsDealPipelineUi.addItemButtonContent,
                                )
                                supplementError.value?.let { Text(it, color = organizerDeleteRed, fontSize = 12.sp) }
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // Cancel only hides the editor. The typed names stay in state
                                    // and reappear when it is reopened.
                                    TextButton(
                                        onClick = { showSupplementEditor.value = false },
                                        enabled = !creatingSupplement.value,
                                        content = ComposableSingletonsDealPipelineUi.cancelButtonContent,
                                    )
                                    // Creation is enabled only when at least one name is
                                    // non-blank. Names are trimmed and empty ones dropped, so ["
                                    // Pump ", "  "] becomes ["Pump"].
                                    Button(
                                        onClick = {
                                            creatingSupplement.value = true
                                            supplementError.value = null
                                            val chosen = supplementNames.value.map(String::trim).filter(String::isNotEmpty)
                                            scope.launch {
                                                // The creation runs with the trimmed names and
                                                // receives the state holders for the active deal,
                                                // the new number, the editor visibility, the error
                                                // and the progress flag.
                                                SupplementalDealCreation(
                                                    repository, chosen, activeDeal, onDealUpdated, createdSupplementNumber, showSupplementEditor,
                                                    supplementError, creatingSupplement,
                                                ).run()
                                            }
                                        },
                                        enabled = !creatingSupplement.value && supplementNames.value.any { it.isNotBlank() },
                                        content = ComposableSingletonsDealPipelineUi.createDealButtonContent,
                                    )
                                }
                            }
                        }
                    }
                }
                // The close button is disabled during a save or creation, matching the dismiss
                // guard above.
                TextButton(onClick = onDismiss, enabled = !savingCard.value && !creatingSupplement.value, modifier = Modifier.align(Alignment.End)) { Text("Закрыть") }
            }
        }
    }
}

/**
 * A new request becomes a deal with an optional name, or the employee continues without one.
 */
@Composable
internal fun CreateDealDialog(
    request: EmployeeClientCasePreview,
    repository: EmployeeChatRepository,
    palette: ThemePalette,
    textColor: Color,
    onCreated: (EmployeeClientCasePreview) -> Unit,
    onDismiss: () -> Unit,
) {
    // The name, progress flag and error are local to this dialog, and they are lost when it leaves
    // composition.
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var creating by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { if (!creating) onDismiss() },
        title = { Text("Заявка №${request.leadNumber.toString().padStart(6, '0')}") },
        text = {
            Column {
                OutlinedTextField(name, { name = it }, label = { Text("Название сделки") }, singleLine = true, enabled = !creating)
                error?.let { Text(it, color = organizerDeleteRed, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    creating = true
                    error = null
                    scope.launch {
                        // A blank or whitespace-only name is sent as null, so the deal is created
                        // without a name.
                        runCatching { repository.createDeal(request.caseId, name.trim().ifBlank { null }) }
                            .onSuccess(onCreated)
                            .onFailure { error = it.message ?: "Не удалось создать сделку" }
                        // Reset after either outcome, so a failed attempt can be retried with the
                        // same name.
                        creating = false
                    }
                },
                enabled = !creating,
                colors = ButtonDefaults.buttonColors(containerColor = palette.tapBorder, contentColor = contrastingContentColor(palette.tapBorder)),
                content = ComposableSingletonsDealPipelineUi.createDealButtonContent,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !creating, content = ComposableSingletonsDealPipelineUi.continueWithoutDealButtonContent) },
    )
}
