package com.norvitra.rmk.employee

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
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
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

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
                // weight(1f) gives the editor all the height left under the one-line header.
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
    var acceptedValue by remember { mutableStateOf<String?>(null) }

    // Keyed on the field text, so each edit cancels the running effect and starts a new one. An
    // edit made during the 350 ms delay therefore drops the earlier query before any request is
    // sent.
    LaunchedEffect(value) {
        val query = value.trim()
        // Lookups need at least 3 non-blank characters. The text just taken from a suggestion is
        // also skipped, so choosing an address does not start another lookup for that same text.
        // Either way, old suggestions, the spinner and the error are cleared.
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
        runCatching { repository.suggestContractDeliveryAddresses(query) }
            .onSuccess { suggestions = it }
            .onFailure {
                // A cancelled run leaves suggestions and error untouched, because the run for the
                // newer text now owns them. Only real failures clear the list and show a message.
                if (it !is CancellationException) {
                    suggestions = emptyList()
                    // Falls back to a fixed message when the exception carries none.
                    error = it.message ?: "Не удалось получить адреса DaData"
                }
            }
        // Runs after both success and failure, so the spinner never stays on after a finished
        // request.
        isLoading = false
    }

    // imePadding keeps the field and its suggestions above the on-screen keyboard.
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
        // At most five suggestions are shown, whatever the repository returns.
        suggestions.take(5).forEach { suggestion ->
            Surface(
                modifier = Modifier.fillMaxWidth().clickable {
                    // acceptedValue must be set before onValue. The value change then restarts the
                    // effect, which sees the text equal to acceptedValue and stops without a
                    // lookup.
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
                    // The full address appears as a second line only when it is non-blank and adds
                    // something beyond the short form.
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
        error?.let { Text(it, color = Color(0xFFE65353), fontSize = 10.sp) }
    }
}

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
    // The field shows the label (second) of the option whose key (first) equals value. An unknown
    // or empty key shows an empty field rather than the raw key.
    val selected = options.firstOrNull { it.first == value }?.second.orEmpty()
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        OutlinedTextField(
            value = selected,
            onValueChange = {},
            readOnly = true,
            modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true)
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
                // Shows the contract number and version taken from the generation response.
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
 * field added to the draft is not sent until it is mapped here. Note that draft.note is sent as
 * formationNote.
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
    formationNote = draft.note,
    items = items,
    payments = payments
)
