package com.norvitra.rmk.employee

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import com.norvitra.rmk.employee.analytics.maskFinancialDateInput
import com.norvitra.rmk.employee.analytics.parseFinancialDateInput
import kotlinx.coroutines.launch

/**
 * A deal's new name; a blank name is not sent.
 */
@Composable
internal fun RenameDealDialog(
    deal: EmployeeDealRoomPreview,
    repository: EmployeeChatRepository,
    palette: ThemePalette,
    textColor: Color,
    onDealUpdated: (EmployeeClientCasePreview) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf(deal.dealName) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        title = { Text("Название сделки") },
        text = {
            Column {
                OutlinedTextField(name, { name = it; error = null }, singleLine = true, modifier = Modifier.fillMaxWidth())
                error?.let { Text(it, color = organizerDeleteRed, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    saving = true
                    scope.launch {
                        runCatching { repository.updateDealName(deal.caseId, name) }
                            .onSuccess {
                                onDealUpdated(it)
                                onDismiss()
                            }
                            .onFailure { error = it.message ?: "Не удалось изменить название" }
                        saving = false
                    }
                },
                enabled = !saving && name.isNotBlank(),
            ) { Text("Сохранить", color = palette.tapBorder) }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !saving, content = ComposableSingletons.cancelButtonContent) },
    )
}

/**
 * The case's stage; a deal moves to another stage of its pipeline, a request shows where it stands.
 */
@Composable
internal fun CaseStageOverlay(
    caseId: String,
    stage: EmployeeDealStage,
    title: String,
    deal: EmployeeDealRoomPreview?,
    session: EmployeeSession,
    repository: EmployeeChatRepository,
    palette: ThemePalette,
    textColor: Color,
    onDealUpdated: (EmployeeClientCasePreview) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (deal == null) {
                    Text(stage.title, color = textColor, fontWeight = FontWeight.Bold)
                    Text("Этап меняется, когда по заявке создана сделка", color = textColor.copy(alpha = 0.7f), fontSize = 12.sp)
                }
                deal?.pipeline?.sortedBy { it.position }?.forEach { option ->
                    val current = option.id == stage.id
                    Row(
                        Modifier.fillMaxWidth().clickable(enabled = !saving && !current) {
                            saving = true
                            error = null
                            scope.launch {
                                runCatching { repository.updateDealStage(caseId, option.id) }
                                    .onSuccess {
                                        onDealUpdated(it)
                                        onDismiss()
                                    }
                                    .onFailure { error = it.message ?: "Не удалось изменить этап" }
                                saving = false
                            }
                        }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(12.dp).background(option.uiColor, CircleShape))
                        Text(
                            option.title,
                            color = if (current) palette.tapBorder else textColor,
                            fontWeight = if (current) FontWeight.Black else FontWeight.Normal,
                            modifier = Modifier.padding(start = 8.dp),
                        )
                    }
                }
                error?.let { Text(it, color = organizerDeleteRed, fontSize = 12.sp) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, enabled = !saving, content = ComposableSingletons.backButtonContent) },
    )
}

/**
 * Asks before a request goes to the chosen sales manager.
 */
@Composable
internal fun ManagerAssignmentConfirmationDialog(
    request: EmployeeClientCasePreview,
    option: ContractorManagerOption,
    assigning: Boolean,
    palette: ThemePalette,
    textColor: Color,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = ComposableSingletons.warningIcon,
        title = { Text("Назначить менеджера?") },
        text = { Text("Заявка №${request.leadNumber.toString().padStart(6, '0')} перейдёт к ${option.fullName}.", color = textColor) },
        confirmButton = {
            Button(
                onClick = onConfirm,
                enabled = !assigning,
                colors = ButtonDefaults.buttonColors(containerColor = palette.tapBorder, contentColor = contrastingContentColor(palette.tapBorder)),
                content = ComposableSingletons.okButtonContent,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !assigning, content = ComposableSingletons.cancelButtonContent) },
    )
}

/**
 * Closes a request or deal: deferred demand with the date to come back to it (passed as the third
 * value, yyyy-MM-dd), or a deal that did not happen; both with a reason.
 */
@Composable
internal fun ClientCaseOutcomeDialog(
    leadNumber: Long,
    kind: String,
    hasAssignManagerPermission: Boolean,
    submitting: Boolean,
    error: String?,
    palette: ThemePalette,
    textColor: Color,
    onSubmit: (String, String, String?) -> Unit,
    onDismiss: () -> Unit,
) {
    var outcome by remember { mutableStateOf<String?>(null) }
    var reason by remember { mutableStateOf("") }
    var returnDate by remember { mutableStateOf("") }
    val entity = if (kind == "deal") "Сделка" else if (hasAssignManagerPermission) "Лид" else "Заявка"
    val parsedReturn = parseFinancialDateInput(returnDate)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("$entity №${leadNumber.toString().padStart(6, '0')}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(onClick = { outcome = "deferred" }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.deferredDemandButtonContent)
                OutlinedButton(onClick = { outcome = "failed" }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.dealFailedButtonContent)
                outcome?.let { Text(if (it == "deferred") "Отложенный спрос" else "Сделка не состоялась", color = palette.tapBorder, fontWeight = FontWeight.Bold) }
                OutlinedTextField(reason, { reason = it }, label = ComposableSingletons.reasonLabel, modifier = Modifier.fillMaxWidth())
                if (outcome == "deferred") {
                    OutlinedTextField(returnDate, { returnDate = maskFinancialDateInput(it) }, label = { Text("Вернуть в работу (ДД.ММ.ГГГГ)") }, singleLine = true)
                }
                error?.let { Text(it, color = organizerDeleteRed, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            Button(
                onClick = { outcome?.let { onSubmit(it, reason.trim(), if (it == "deferred") parsedReturn?.toString() else null) } },
                enabled = !submitting && outcome != null && reason.isNotBlank() && (outcome != "deferred" || parsedReturn != null),
                colors = ButtonDefaults.buttonColors(containerColor = palette.tapBorder, contentColor = contrastingContentColor(palette.tapBorder)),
                content = ComposableSingletons.okButtonContent,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !submitting, content = ComposableSingletons.cancelWithIconButtonContent) },
    )
}
