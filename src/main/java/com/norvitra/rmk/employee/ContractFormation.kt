/*
 * Builds the full-screen step where a deal's contract draft is edited, previewed and turned into a
 * contract. ContractFormationDialog frames ContractFormationEditor, which loads the draft and the
 * options at the same time. It keeps the edited envelope in one state and saves it after typing
 * pauses. The field widgets hold no draft state and only report new values, which go through
 * formState, so the autosave and the buttons read the same draft. The template, generate and
 * leasing-upload actions each receive the same Mutex as the autosave, and each sets working before
 * it launches. Results come back through shared states such as error, editorState, generated and
 * uploadedName, and while editorState is set, ContractDocumentEditor replaces the form.
 */
package com.norvitra.rmk.employee

import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

val addressLabel: @Composable () -> Unit = {
    Text("Адрес поставки")
}
val okButtonLabel: @Composable RowScope.() -> Unit = {
    Text("ОК", fontWeight = FontWeight.Black)
}

/**
 * Shows the editor for caseId under a title bar. Both the close icon and a dialog dismiss request,
 * such as a back press, call onDismiss.
 */
@Composable
fun ContractFormationDialog(
    caseId: String,
    repository: EmployeeChatRepository,
    palette: ThemePalette,
    textColor: Color,
    onDismiss: () -> Unit
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(0.dp),
            color = palette.background,
            border = BorderStroke(2.dp, palette.tapBorder)
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .padding(start = 16.dp, top = 5.dp, end = 4.dp, bottom = 5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // One line with weight(1f) lets the title take only the space left beside the
                    // 36 dp close button, so a long title cannot push the button out.
                    Text(
                        "ЭТАП · Формирование договора",
                        color = textColor,
                        fontWeight = FontWeight.Black,
                        fontSize = 16.sp,
                        maxLines = 1,
                        modifier = Modifier.weight(1f)
                    )
                    IconButton(onClick = onDismiss, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Default.Close, "Закрыть", tint = textColor)
                    }
                }
                // weight(1f) gives the editor all the height under the header; the editor scrolls
                // its own content.
                ContractFormationEditor(
                    caseId = caseId,
                    repository = repository,
                    palette = palette,
                    textColor = textColor,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * Titled card grouping one form section. The fill is textColor at 4.5% alpha over the background,
 * a faint tint on either a light or a dark palette, and the content is stacked 10 dp apart under
 * the title.
 */
@Composable
private fun ContractSection(
    title: String,
    palette: ThemePalette,
    textColor: Color,
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = textColor.copy(alpha = 0.045f).compositeOver(palette.background),
        border = BorderStroke(1.dp, palette.tapBorder.copy(alpha = 0.55f))
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(title, color = textColor, fontWeight = FontWeight.Black, fontSize = 14.sp)
            content()
        }
    }
}

/**
 * Larger heading above the sections, with no card around it.
 */
@Composable
private fun ContractSectionHeader(title: String, palette: ThemePalette, textColor: Color) {
    Text(
        title,
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        color = textColor,
        fontWeight = FontWeight.Black,
        fontSize = 17.sp
    )
}

/**
 * Themed text field that passes each keystroke straight to onValue. It keeps no text of its own,
 * so the caller must feed the new value back as value or the field will not change.
 */
@Composable
fun ContractInput(
    label: String,
    value: String,
    palette: ThemePalette,
    textColor: Color,
    lines: Int = 1,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValue: (String) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        maxLines = if (lines == 1) 1 else lines + 3,
        minLines = lines,
        shape = RoundedCornerShape(12.dp),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textColor,
            unfocusedTextColor = textColor,
            cursorColor = palette.tapBorder,
            focusedBorderColor = palette.roomsHeader,
            unfocusedBorderColor = textColor.copy(alpha = 0.25f),
            focusedLabelColor = palette.roomsHeader,
            unfocusedLabelColor = textColor.copy(alpha = 0.58f)
        )
    )
}

/**
 * Delivery address field with suggestions from repository.suggestContractDeliveryAddresses. A
 * lookup runs for each new value of at least 3 trimmed characters, and up to 5 results appear
 * under the field. Picking one writes its unrestrictedValue through onValue and remembers it as
 * acceptedValue, so the value change that follows does not trigger another lookup.
 */
@Composable
fun ContractAddressInput(
    value: String,
    repository: EmployeeChatRepository,
    palette: ThemePalette,
    textColor: Color,
    onValue: (String) -> Unit
) {
    var suggestions by remember { mutableStateOf<List<ContractAddressSuggestion>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The suggestion last picked. Any typed change clears it, so only a value set by picking skips
    // the lookup.
    var acceptedValue by remember { mutableStateOf<String?>(null) }

    // Keyed on value: each change cancels the running effect, including its delay and any request
    // in flight, and starts a new one.
    LaunchedEffect(value) {
        val query = value.trim()
        // Short queries and the just-picked value clear the list and any error instead of
        // querying; e.g. a 2-character "ул" shows nothing. The trimmed text is compared with
        // acceptedValue as it was stored.
        if (query.length < 3 || query == acceptedValue) {
            suggestions = emptyList()
            isLoading = false
            error = null
            return@LaunchedEffect
        }
        // Debounce typing before asking for suggestions
        delay(350L)
        isLoading = true
        error = null
        // runCatching also catches the cancellation thrown here when a newer value restarts the
        // effect.
        runCatching { repository.suggestContractDeliveryAddresses(query) }
            .onSuccess { suggestions = it }
            .onFailure {
                // A cancellation leaves the current suggestions and error as they are. Only a real
                // failure clears the list and shows a message, with a fixed text when the
                // exception carries none.
                if (it !is CancellationException) {
                    suggestions = emptyList()
                    error = it.message ?: "Не удалось получить адреса DaData"
                }
            }
        // Reached after success, failure or a caught cancellation, so the spinner is turned off in
        // each case.
        isLoading = false
    }

    Column(
        modifier = Modifier.fillMaxWidth().imePadding(),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        OutlinedTextField(
            value = value,
            onValueChange = {
                acceptedValue = null
                onValue(it)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Адрес доставки") },
            trailingIcon = {
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = palette.roomsHeader,
                        strokeWidth = 2.dp
                    )
                }
            },
            maxLines = 4,
            minLines = 2,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textColor,
                unfocusedTextColor = textColor,
                cursorColor = palette.tapBorder,
                focusedBorderColor = palette.roomsHeader,
                unfocusedBorderColor = textColor.copy(alpha = 0.25f),
                focusedLabelColor = palette.roomsHeader,
                unfocusedLabelColor = textColor.copy(alpha = 0.55f)
            )
        )
        // Only the first 5 suggestions are shown, however many the repository returns.
        suggestions.take(5).forEach { suggestion ->
            Surface(
                modifier = Modifier.fillMaxWidth().clickable {
                    // acceptedValue is set before onValue, so when the parent hands the picked
                    // text back as value, the restarted effect sees it as accepted and does not
                    // query.
                    acceptedValue = suggestion.unrestrictedValue
                    suggestions = emptyList()
                    error = null
                    onValue(suggestion.unrestrictedValue)
                },
                shape = RoundedCornerShape(12.dp),
                color = palette.roomsHeader.copy(alpha = 0.10f),
                border = BorderStroke(1.dp, palette.roomsHeader.copy(alpha = 0.48f))
            ) {
                Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                    Text(
                        suggestion.value,
                        color = textColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The full form is shown as a second line only when it is not blank and
                    // differs from the short value.
                    if (suggestion.unrestrictedValue.isNotBlank() && suggestion.unrestrictedValue != suggestion.value) {
                        Text(
                            suggestion.unrestrictedValue,
                            color = textColor.copy(alpha = 0.58f),
                            fontSize = 9.sp,
                            modifier = Modifier.padding(top = 3.dp)
                        )
                    }
                }
            }
        }
        // Shows a lookup failure under the suggestions.
        error?.let { Text(it, color = Color(0xFFE65353), fontSize = 10.sp) }
    }
}

/**
 * Read-only dropdown over (id, label) pairs. The field shows the label whose id equals value, or
 * nothing when none matches, such as an empty id. Choosing an item reports its id and closes the
 * menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContractPicker(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    palette: ThemePalette,
    textColor: Color,
    onValue: (String) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    val selected = options.firstOrNull { it.first == value }?.second.orEmpty()
    // The box toggles expanded when the anchored field is tapped; the menu closes on dismiss or
    // after a choice.
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        OutlinedTextField(
            value = selected,
            onValueChange = {},
            readOnly = true,
            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable, true)
                .fillMaxWidth(),
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textColor,
                unfocusedTextColor = textColor,
                focusedBorderColor = palette.roomsHeader,
                unfocusedBorderColor = textColor.copy(alpha = 0.25f)
            )
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.second) },
                    onClick = {
                        onValue(option.first)
                        expanded = false
                    }
                )
            }
        }
    }
}

/**
 * Confirmation after generation, with the contract number and version from the response. The
 * button and any dismiss request both call onDismiss.
 */
@Composable
fun ContractGeneratedDialog(
    generated: GeneratedContractResponse,
    palette: ThemePalette,
    textColor: Color,
    onDismiss: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(22.dp),
            color = palette.background,
            shadowElevation = 18.dp,
            border = BorderStroke(2.dp, palette.tapBorder)
        ) {
            Column(modifier = Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.Check, null, Modifier.size(42.dp), tint = Color(0xFF2EAE70))
                Text("Договор сформирован", color = textColor, fontWeight = FontWeight.Black, fontSize = 19.sp, modifier = Modifier.padding(top = 10.dp))
                Text(
                    "${generated.contractNumber}, версия ${generated.version}. DOCX и PDF отправлены в чат сделки.",
                    color = textColor.copy(alpha = 0.68f), fontSize = 12.sp, modifier = Modifier.padding(top = 7.dp)
                )
                Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = palette.tapBorder, contentColor = contrastingContentColor(palette.tapBorder))) { Text("Готово", fontWeight = FontWeight.Black) }
            }
        }
    }
}

/**
 * Copies every draft field, plus the envelope's own items and payments, into an update request. A
 * field added to the draft is not sent until it is mapped here.
 */
fun ContractDraftEnvelope.request() = ContractDraftUpdateRequest(
    templateId = draft.templateId,
    legalEntityId = draft.legalEntityId,
    bankAccountId = draft.bankAccountId,
    documentKind = draft.documentKind,
    counterpartyKind = draft.counterpartyKind,
    currency = draft.currency,
    isEndo = draft.isEndo,
    includesCommissioning = draft.includesCommissioning,
    counterpartyFullName = draft.counterpartyFullName,
    counterpartyShortName = draft.counterpartyShortName,
    counterpartyInn = draft.counterpartyInn,
    counterpartyKpp = draft.counterpartyKpp,
    counterpartyOgrn = draft.counterpartyOgrn,
    counterpartyOgrnip = draft.counterpartyOgrnip,
    counterpartyLegalAddress = draft.counterpartyLegalAddress,
    counterpartyPostalAddress = draft.counterpartyPostalAddress,
    counterpartyBankDetails = draft.counterpartyBankDetails,
    counterpartyAccountNumber = draft.counterpartyAccountNumber,
    counterpartyBankName = draft.counterpartyBankName,
    counterpartyBik = draft.counterpartyBik,
    counterpartyCorrespondentAccount = draft.counterpartyCorrespondentAccount,
    counterpartySignerFullName = draft.counterpartySignerFullName,
    counterpartySignerPosition = draft.counterpartySignerPosition,
    counterpartySignerPositionGenitive = draft.counterpartySignerPositionGenitive,
    counterpartySignerPositionTitle = draft.counterpartySignerPositionTitle,
    counterpartySignerBasis = draft.counterpartySignerBasis,
    counterpartyPhone = draft.counterpartyPhone,
    counterpartyEmail = draft.counterpartyEmail,
    passportSeries = draft.passportSeries,
    passportNumber = draft.passportNumber,
    passportIssuedBy = draft.passportIssuedBy,
    passportIssueDate = draft.passportIssueDate,
    passportDepartmentCode = draft.passportDepartmentCode,
    registrationAddress = draft.registrationAddress,
    totalAmount = draft.totalAmount,
    vatMode = draft.vatMode,
    exchangeRateMarkupPercent = draft.exchangeRateMarkupPercent,
    exchangeRateRule = draft.exchangeRateRule,
    deliveryAddress = draft.deliveryAddress,
    deliveryType = draft.deliveryType,
    deliveryDays = draft.deliveryDays,
    shipmentPaymentPercent = draft.shipmentPaymentPercent,
    transportExpensesBy = draft.transportExpensesBy,
    commissioningBy = draft.commissioningBy,
    warrantyMonths = draft.warrantyMonths,
    warrantyStartCondition = draft.warrantyStartCondition,
    warrantyCustomText = draft.warrantyCustomText,
    packageOptions = draft.packageOptions,
    extraEquipment = draft.extraEquipment,
    desiredCondition = draft.desiredCondition,
    desiredYear = draft.desiredYear,
    leasingCompany = draft.leasingCompany,
    finalRecipient = draft.finalRecipient,
    approbationStartDate = draft.approbationStartDate,
    approbationEndDate = draft.approbationEndDate,
    approbationDays = draft.approbationDays,
    contractEmail = draft.contractEmail,
    note = draft.note,
    items = items,
    payments = payments
)

/**
 * The deal's contract draft: template and our legal entity, the buyer, delivery, items, payments and
 * a note. Edits are saved in the background; "Шаблон" saves and shows the filled template and its
 * values; generating saves first and then makes the contract; a leasing deal takes the signed
 * leasing contract as a file.
 */
@Composable
fun ContractFormationEditor(
    caseId: String,
    repository: EmployeeChatRepository,
    palette: ThemePalette,
    textColor: Color,
    modifier: Modifier = Modifier
) {
    // Tied to this composable: coroutines launched from it for the actions are cancelled when the
    // editor leaves composition.
    val scope = rememberCoroutineScope()
    // One Mutex per case, handed to the autosave below and to all three actions.
    val saveMutex = remember(caseId) { Mutex() }
    // Draft and options are held together as one pair, null until both have loaded. Being keyed on
    // caseId, another case starts empty and loads again.
    val loaded = remember(caseId) { mutableStateOf<Pair<ContractDraftEnvelope, ContractOptionsResponse>?>(null) }
    val error = remember(caseId) { mutableStateOf<String?>(null) }
    LaunchedEffect(caseId) {
        // Options are requested with async while the draft loads in this coroutine, so both
        // requests run at once. If either fails, coroutineScope cancels the other and rethrows,
        // and runCatching turns the failure into the shown error.
        runCatching {
            coroutineScope {
                val options = async { repository.loadContractOptions() }
                repository.loadContractDraft(caseId) to options.await()
            }
        }.onSuccess { loaded.value = it }
            .onFailure { error.value = it.message ?: "Не удалось загрузить договор" }
    }
    // Until the pair is present, shows the load error or a spinner and returns early, so
    // everything below can rely on initial and options.
    val (initial, options) = loaded.value ?: run {
        Box(modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            error.value?.let { Text(it, color = Color(0xFFE65353)) } ?: CircularProgressIndicator(color = palette.roomsHeader)
        }
        return
    }
    // Keyed on initial, so a newly loaded envelope replaces any local edits. Each change below
    // stores a new envelope here.
    val formState = remember(initial) { mutableStateOf(initial) }
    // Non-null while the filled-template view is open. SaveDraftAndReload receives this state, and
    // onDone in the view sets it back to null.
    val editorState = remember(caseId) { mutableStateOf<ContractEditorContext?>(null) }
    // Kept here rather than inside ContractDocumentEditor, so the chosen tab survives closing and
    // reopening the view.
    val mode = remember(caseId) { mutableStateOf(ContractEditorMode.Template) }
    val generated = remember(caseId) { mutableStateOf<GeneratedContractResponse?>(null) }
    val uploadedName = remember(caseId) { mutableStateOf<String?>(null) }
    // True while an action runs, which disables the template, generate and upload buttons. Each
    // action sets it before launching and receives it as a parameter.
    val working = remember(caseId) { mutableStateOf(false) }
    // Called with a file the user picked. It passes the file together with the envelope current at
    // that moment and the states the upload reports into.
    val picker = rememberContractFilePicker { file ->
        working.value = true
        error.value = null
        scope.launch { saveDraftAndUploadLeasingContract(saveMutex, repository, caseId, file, formState.value, formState, uploadedName, error, working) }
    }
    val form = formState.value
    // Each edit is saved once typing pauses; a newer edit cancels the pending save.
    LaunchedEffect(form) {
        // Skips the first run, when the form still equals what was loaded, so opening the editor
        // sends no save.
        if (form == initial) return@LaunchedEffect
        delay(600L)
        // Saves the form captured by this run. Since any newer edit restarts the effect, a save
        // happens only after 600 ms with no change, and it sends the latest form.
        SaveDraftWithMutex(saveMutex, repository, caseId, form, form.draft)()
    }
    val editor = editorState.value
    // While the template view is open it replaces the whole form. The autosave effect above stays
    // composed, so an edit made just before opening still gets saved.
    if (editor != null) {
        ContractDocumentEditor(editor, form, options, mode, palette, textColor, modifier, onDone = { editorState.value = null })
        return
    }
    val draft = form.draft
    // Reads formState.value when the change is applied rather than the captured form, so several
    // edits made before a recomposition build on each other instead of the last one winning.
    val edit: (ContractDraft.() -> ContractDraft) -> Unit = { change -> formState.value = formState.value.let { it.copy(draft = it.draft.change()) } }
    // The entity the draft points at, or null. Its banks feed the account picker.
    val entity = options.legalEntities.firstOrNull { it.id == draft.legalEntityId }
    Column(
        modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The heading names the proposal number when the draft has one.
        ContractSectionHeader(
            if (draft.sourceProposalNumber.isBlank()) "Черновик договора" else "Черновик по КП №${draft.sourceProposalNumber}",
            palette,
            textColor
        )
        ContractSection("Шаблон и поставщик", palette, textColor) {
            // The id comes from options.templates, so first always finds it. Picking a template
            // also copies its document kind, counterparty kind and the endo and commissioning
            // flags into the draft.
            ContractPicker("Шаблон договора", draft.templateId.orEmpty(), options.templates.map { it.id to it.name }, palette, textColor) { id ->
                val template = options.templates.first { it.id == id }
                edit {
                    copy(
                        templateId = id,
                        documentKind = template.documentKind,
                        counterpartyKind = template.counterpartyKind,
                        isEndo = template.isEndo,
                        includesCommissioning = template.includesCommissioning
                    )
                }
            }
            ContractPicker("Наше юрлицо", draft.legalEntityId.orEmpty(), options.legalEntities.map { it.id to it.title }, palette, textColor) { id ->
                edit { copy(legalEntityId = id, bankAccountId = options.legalEntities.first { it.id == id }.banks.firstOrNull()?.id) }
            }
            // With no entity chosen, the list is empty and the field shows nothing.
            ContractPicker("Счёт", draft.bankAccountId.orEmpty(), entity?.banks.orEmpty().map { it.id to it.title }, palette, textColor) { id ->
                edit { copy(bankAccountId = id) }
            }
        }
        ContractSection("Покупатель", palette, textColor) {
            ContractInput("Полное наименование", draft.counterpartyFullName, palette, textColor) { edit { copy(counterpartyFullName = it) } }
            ContractInput("ИНН", draft.counterpartyInn, palette, textColor, keyboardType = KeyboardType.Number) { edit { copy(counterpartyInn = it) } }
            ContractInput("КПП", draft.counterpartyKpp, palette, textColor, keyboardType = KeyboardType.Number) { edit { copy(counterpartyKpp = it) } }
            ContractInput("Юридический адрес", draft.counterpartyLegalAddress, palette, textColor, lines = 2) { edit { copy(counterpartyLegalAddress = it) } }
            ContractInput("Подписант", draft.counterpartySignerFullName, palette, textColor) { edit { copy(counterpartySignerFullName = it) } }
            ContractInput("Должность подписанта", draft.counterpartySignerPosition, palette, textColor) { edit { copy(counterpartySignerPosition = it) } }
            ContractInput("Основание полномочий", draft.counterpartySignerBasis, palette, textColor) { edit { copy(counterpartySignerBasis = it) } }
            ContractInput("Эл. почта для договора", draft.contractEmail, palette, textColor, keyboardType = KeyboardType.Email) { edit { copy(contractEmail = it) } }
            // The leasing company is asked for only on leasing drafts, as is the upload button
            // further down.
            if (draft.documentKind == "leasing") {
                ContractInput("Лизинговая компания", draft.leasingCompany, palette, textColor) { edit { copy(leasingCompany = it) } }
            }
        }
        ContractSection("Поставка", palette, textColor) {
            // Address suggestions come from the repository; the picked or typed text goes into the
            // draft the same way as the other fields.
            ContractAddressInput(draft.deliveryAddress, repository, palette, textColor) { edit { copy(deliveryAddress = it) } }
            ContractInput("Срок поставки, дней", draft.deliveryDays?.toString().orEmpty(), palette, textColor, keyboardType = KeyboardType.Number) {
                // Keeps digits only, at most 4 of them: "12a34" becomes 1234, and an emptied field
                // stores null.
                edit { copy(deliveryDays = it.filter(Char::isDigit).take(4).toIntOrNull()) }
            }
            ContractInput("Гарантия, мес.", draft.warrantyMonths?.toString().orEmpty(), palette, textColor, keyboardType = KeyboardType.Number) {
                // Same rule with at most 3 digits, so the largest warranty is 999 months.
                edit { copy(warrantyMonths = it.filter(Char::isDigit).take(3).toIntOrNull()) }
            }
            // The amount is stored as the typed text, with no parsing.
            ContractInput("Сумма договора", draft.totalAmount, palette, textColor, keyboardType = KeyboardType.Decimal) { edit { copy(totalAmount = it) } }
        }
        ContractSection("Спецификация", palette, textColor) {
            // Items can't be added or removed here; only the quantity and the unit price of each
            // item change, and both stay text.
            form.items.forEachIndexed { index, item ->
                Text(item.name, color = textColor, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.weight(1f)) {
                        ContractInput("Кол-во", item.quantity, palette, textColor, keyboardType = KeyboardType.Decimal) { value ->
                            formState.value = formState.value.let { it.copy(items = it.items.mapIndexed { at, old -> if (at == index) old.copy(quantity = value) else old }) }
                        }
                    }
                    Box(Modifier.weight(1f)) {
                        ContractInput("Цена", item.unitPrice, palette, textColor, keyboardType = KeyboardType.Decimal) { value ->
                            formState.value = formState.value.let { it.copy(items = it.items.mapIndexed { at, old -> if (at == index) old.copy(unitPrice = value) else old }) }
                        }
                    }
                }
            }
        }
        ContractSection("Оплата", palette, textColor) {
            form.payments.forEachIndexed { index, payment ->
                val change: (ContractDraftPayment.() -> ContractDraftPayment) -> Unit = { update ->
                    formState.value = formState.value.let { it.copy(payments = it.payments.mapIndexed { at, old -> if (at == index) old.update() else old }) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        // Stages are numbered from 1 by position in the list.
                        ContractInput("Этап ${index + 1}, %", payment.percent.orEmpty(), palette, textColor, keyboardType = KeyboardType.Decimal) { change { copy(percent = it) } }
                    }
                    Box(Modifier.weight(1f)) {
                        ContractInput("Срок, дней", payment.dueDays?.toString().orEmpty(), palette, textColor, keyboardType = KeyboardType.Number) {
                            // Same digits-only rule as the delivery days: at most 4 digits, empty
                            // becomes null.
                            change { copy(dueDays = it.filter(Char::isDigit).take(4).toIntOrNull()) }
                        }
                    }
                    // Removing by index shifts the later stages down, and their labels renumber on
                    // the next composition.
                    IconButton(onClick = { formState.value = formState.value.let { it.copy(payments = it.payments.filterIndexed { at, _ -> at != index }) } }) {
                        Icon(Icons.Default.Close, "Удалить этап", tint = textColor)
                    }
                }
            }
            // Appends a stage built with ContractDraftPayment's default values.
            TextButton(onClick = { formState.value = formState.value.let { it.copy(payments = it.payments + ContractDraftPayment()) } }, content = AddStageButtonContent)
        }
        ContractSection("Примечание", palette, textColor) {
            ContractInput("Примечание", draft.note, palette, textColor, lines = 3) { edit { copy(note = it) } }
        }
        // One error line shared by loading, the autosave-independent actions and the leasing
        // upload.
        error.value?.let { Text(it, color = Color(0xFFE65353), fontSize = 12.sp) }
        // Set by the leasing upload once a file name is known.
        uploadedName.value?.let { Text("Загружен договор лизинга: $it", color = palette.tapBorder, fontWeight = FontWeight.Bold) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = {
                    working.value = true
                    error.value = null
                    scope.launch {
                        // Gets the envelope and its draft as they are at the click, plus the
                        // states it reports into: formState, editorState, error and working.
                        SaveDraftAndReload(saveMutex, repository, caseId, formState.value, formState.value.draft, formState, editorState, error, working)()
                    }
                },
                enabled = !working.value,
                content = TemplateButtonContent
            )
            Button(
                onClick = {
                    working.value = true
                    error.value = null
                    scope.launch { saveDraftAndGenerateContract(saveMutex, repository, caseId, formState.value, formState, generated, error, working) }
                },
                enabled = !working.value,
                colors = ButtonDefaults.buttonColors(containerColor = palette.tapBorder, contentColor = contrastingContentColor(palette.tapBorder))
            ) { Text("Сформировать договор", fontWeight = FontWeight.Black) }
        }
        if (draft.documentKind == "leasing") {
            // Opens the system file picker; the chosen file then goes to the callback given to
            // rememberContractFilePicker.
            OutlinedButton(onClick = picker.open, enabled = !working.value) { Text("Загрузить договор лизинга", color = textColor) }
        }
    }
    // Drawn over the form while a generated contract is set. Dismissing it clears the state.
    generated.value?.let { ContractGeneratedDialog(it, palette, textColor) { generated.value = null } }
}

/** Picks any file for the leasing upload and reads its bytes, name and type. */
@Composable
internal fun rememberContractFilePicker(onPicked: (PickedContractFile) -> Unit): ContractFilePickerHandle {
    val context = LocalContext.current
    // The launcher's callback is registered once. Reading onPicked through this state makes it
    // call the newest callback, not the one from the first composition.
    val currentOnPicked by rememberUpdatedState(onPicked)
    // GetContent gives a null uri when the user leaves without choosing, and then nothing happens.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // Any failure while reading ends in runCatching, and onPicked is not called for it.
            runCatching {
                val resolver = context.contentResolver
                // Reads the whole file into memory. A null stream becomes an error, which
                // runCatching catches.
                val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Не удалось прочитать файл")
                // The name is the provider's display name, then the uri's last path segment, then
                // "contract.pdf".
                val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment ?: "contract.pdf"
                // When the provider reports no type, the generic binary type is used.
                PickedContractFile(bytes, name, resolver.getType(uri) ?: "application/octet-stream")
            }.onSuccess { currentOnPicked(it) }
        }
    }
    return remember(launcher) { ContractFilePickerHandle { launcher.launch("*/*") } }
}
