/*
 * Shows a contract template in one of two tabs: the lines of the filled template as plain text, or
 * one card for each variable that applies to the template, with its current value. Values come
 * from placeholderValue, which serializes the draft, the chosen legal entity or its bank account
 * to JSON and reads one key. contractFieldColor then picks each card's accent from that value and
 * the variable's source. ContractDocumentEditor reads its tab from a MutableState owned by the
 * caller and changes it through the chips, so the chosen tab outlives this view.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextAlign
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Slot lambdas are held as top-level values and passed wherever a content parameter is expected,
 * e.g. item(content = SmallSpacerItem) below.
 */
val LargeSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(18.dp))
}
val SmallSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
}
/**
 * Content of the "Шаблон" button in ContractFormationEditor: a 16 dp edit icon with 9 sp text.
 */
val TemplateButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Edit, null, Modifier.size(16.dp))
    Text("Шаблон", Modifier.padding(start = 4.dp), fontSize = 9.sp)
}
// Slot content that renders nothing.
val EmptyContent: @Composable  () -> Unit = {
}
val AddStageButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Add, null)
    Text("Добавить этап", Modifier.padding(start = 7.dp), fontWeight = FontWeight.Black)
}
val CancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}
val ReadyButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Готово", fontWeight = FontWeight.Black)
}

/**
 * Composes nothing itself. It returns a row renderer that the caller invokes once per index, and
 * each call reads items[index], so the index must be below items.size. Each row computes its value
 * and accent when it is composed, and tapping it passes the item to onEdit.
 */
@Composable
private fun ContractValuesItemContent(
    items: List<ContractVariableDefinition>,
    form: ContractDraftEnvelope,
    options: ContractOptionsResponse,
    context: ContractEditorContext,
    palette: ThemePalette,
    onEdit: (ContractVariableDefinition) -> Unit,
    textColor: Color
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val displayValue = placeholderValue(item.path, form, options, context.serverDate)
    val accent = contractFieldColor(item.path, displayValue, options, palette.tapBorder)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onEdit(item) },
        color = textColor.copy(alpha = 0.025f).compositeOver(palette.background),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.68f)),
        shape = RoundedCornerShape(13.dp)
    ) {
        ContractValueContent(accent, palette, item, textColor, displayValue)
    }
}

/**
 * The draft's template as the server fills it, or the list of its values with how many are
 * filled. A value row or "Готово" goes back to the form.
 */
@Composable
internal fun ContractDocumentEditor(
    editor: ContractEditorContext,
    form: ContractDraftEnvelope,
    options: ContractOptionsResponse,
    mode: MutableState<ContractEditorMode>,
    palette: ThemePalette,
    textColor: Color,
    modifier: Modifier,
    onDone: () -> Unit
) {
    // Finds the current template by id among the options to get the referenceId that variables are
    // tagged with.
    val referenceId = options.templates.firstOrNull { it.id == editor.template.id }?.referenceId
    // A variable with empty templateIds applies to every template; otherwise it must list this
    // template's referenceId. If editor.template.id is missing from options.templates, referenceId
    // is null and the filter keeps the variables with empty templateIds.
    val variables = options.variables.filter { it.templateIds.isEmpty() || referenceId in it.templateIds }
    Column(modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(editor.template.name, color = textColor, fontWeight = FontWeight.Black, fontSize = 16.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip per mode entry: Template is labelled "Текст" and any other entry
            // "Значения". Selecting a chip writes the caller's state, which recomposes the when
            // below.
            ContractEditorMode.entries.forEach { entry ->
                FilterChip(mode.value == entry, { mode.value = entry }, label = { Text(if (entry == ContractEditorMode.Template) "Текст" else "Значения") })
            }
        }
        when (mode.value) {
            ContractEditorMode.Template -> LazyColumn(Modifier.weight(1f)) {
                items(editor.lines.size) { index ->
                    val line = editor.lines[index]
                    Text(
                        line.text.ifEmpty { line.cells.joinToString(" · ") },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                        color = textColor,
                        fontSize = line.fontSize.sp,
                        fontWeight = if (line.bold) FontWeight.Bold else FontWeight.Normal,
                        textAlign = when (line.alignment) {
                            "center" -> TextAlign.Center
                            "right" -> TextAlign.End
                            else -> TextAlign.Start
                        }
                    )
                }
            }
            ContractEditorMode.Values -> {
                // shown holds one value per variable, in the same order as variables, so an index
                // means the same variable in both lists.
                val shown = variables.map { placeholderValue(it.path, form, options, editor.serverDate) }
                // Only variables whose source is "contract_draft" count toward the progress,
                // because only those are filled in the draft form.
                val editable = variables.indices.filter { variables[it].source == "contract_draft" }
                val filled = editable.count { shown[it].isNotBlank() }
                // Integer percent, rounded down: 7 filled of 9 editable gives 700 / 9 = 77. With
                // no editable variables the percent is 100 and no division happens.
                val progress = ContractValuesProgress(shown.size, filled, editable.size, if (editable.isEmpty()) 100 else filled * 100 / editable.size)
                Text("Заполнено ${progress.editableFilled} из ${progress.editableTotal} (${progress.percent}%)", color = textColor, fontSize = 12.sp)
                // The tapped item is ignored; a tap just calls onDone, which closes this view and
                // returns to the form.
                val rows = ContractValuesItemContent(variables, form, options, editor, palette, { onDone() }, textColor)
                LazyColumn(Modifier.weight(1f)) {
                    item(content = SmallSpacerItem)
                    items(variables.size) { index ->
                        rows(this, index)
                        Spacer(Modifier.height(6.dp))
                    }
                }
            }
        }
        // Shown in both tabs below the content; the weight(1f) lists above leave it pinned at the
        // bottom.
        Button(onClick = onDone, colors = ButtonDefaults.buttonColors(containerColor = palette.tapBorder, contentColor = contrastingContentColor(palette.tapBorder)), content = ReadyButtonLabel)
    }
}

/**
 * The value behind a variable path: `draft.<key>` from the draft, `legal_entity.<key>` and
 * `bank_account.<key>` from the chosen entity and account, `contract.date` from the draft or else
 * the server's date. Anything unknown or unset is empty.
 */
internal fun placeholderValue(path: String, form: ContractDraftEnvelope, options: ContractOptionsResponse, serverDate: String): String {
    // Resolved once per call, and used by both the legal_entity and the bank_account prefixes.
    val entity = options.legalEntities.firstOrNull { it.id == form.draft.legalEntityId }
    // The key is everything after the first dot, with no nesting: "legal_entity.inn" gives prefix
    // "legal_entity" and key "inn", while "a.b.c" looks up the single key "b.c". A path without a
    // dot has key "".
    val key = path.substringAfter('.', "")
    // Serializing to JSON lets any field be looked up by its serialized name without a branch per
    // field.
    val source = when (path.substringBefore('.')) {
        "draft" -> contractValuesJson.encodeToJsonElement(ContractDraft.serializer(), form.draft)
        "legal_entity" -> entity?.let { contractValuesJson.encodeToJsonElement(ContractLegalEntity.serializer(), it) }
        "bank_account" -> entity?.banks?.firstOrNull { it.id == form.draft.bankAccountId }?.let { contractValuesJson.encodeToJsonElement(ContractBankAccount.serializer(), it) }
        "contract" -> return if (key == "date") form.draft.contractDate ?: serverDate else ""
        else -> null
    }
    // A missing key, a nested object or array, or a JSON null all give "". A number or boolean
    // gives its text, e.g. 30 becomes "30".
    return ((source as? JsonObject)?.get(key) as? JsonPrimitive)?.contentOrNull.orEmpty()
}

/**
 * encodeDefaults keeps fields that still hold their default value in the JSON, so their keys can
 * be found instead of reading as empty.
 */
private val contractValuesJson = Json { encodeDefaults = true }

/** Amber for an empty value; a value filled in the draft takes the accent, one from elsewhere a calm blue. */
internal fun contractFieldColor(path: String, displayValue: String, options: ContractOptionsResponse, fallback: Color): Color = when {
    // A blank value is checked first, so it gets this color whatever the variable's source.
    displayValue.isBlank() -> Color(0xFFE0A030)
    // The source comes from the first variable in the full options list whose path matches, not
    // from the filtered list. A path with no match falls to the last branch.
    options.variables.firstOrNull { it.path == path }?.source == "contract_draft" -> fallback
    else -> Color(0xFF6A8CAF)
}

@Composable
internal fun ContractValueContent(accent: Color, palette: ThemePalette, item: ContractVariableDefinition, textColor: Color, displayValue: String) {
    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
        Text(item.title, color = textColor, fontWeight = FontWeight.Bold, fontSize = 12.sp)
        // A blank value shows "не заполнено" in the accent color, which the caller derives from
        // the same blank value.
        Text(displayValue.ifBlank { "не заполнено" }, color = if (displayValue.isBlank()) accent else textColor, fontSize = 12.sp)
        // Small caption naming the variable's group and where its value comes from.
        Text("${item.group} · ${item.sourceTitle}", color = palette.roomsHeader, fontSize = 9.sp)
    }
}
