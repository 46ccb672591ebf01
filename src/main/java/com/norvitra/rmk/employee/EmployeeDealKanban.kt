/*
 * Loads the client cases once per repository, after a 250 ms pause, into three remembered states
 * that the board reads on each recomposition. The board drops archived cases, makes deal cards
 * from cases that toDealPreview maps to a preview and request cards from cases with no deal, and
 * kanbanColumns groups them into one column per pipeline stage. Columns sit in a horizontal
 * LazyRow at 200 dp each, each stacking its cards in a vertical LazyColumn; KanbanPreviewCard
 * draws one card.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * The deal Kanban board: one column per pipeline stage, with the deals at that stage and the open
 * requests at their workflow stage. A card opens its chat.
 */
@Composable
internal fun EmployeeDealKanbanBoard(
    session: EmployeeSession,
    repository: EmployeeChatRepository,
    palette: ThemePalette,
    textColor: Color,
    onOpenChat: (EmployeeChatTarget) -> Unit,
) {
    // All three states are keyed on repository, so a new repository instance restarts from an
    // empty list, loading set and no error.
    val clientCases = remember(repository) { mutableStateOf<List<EmployeeClientCasePreview>>(emptyList()) }
    val loading = remember(repository) { mutableStateOf(true) }
    val error = remember(repository) { mutableStateOf<String?>(null) }
    // A repository change cancels the running load and starts another; a change within the first
    // 250 ms cancels before any fetch.
    LaunchedEffect(repository) { employeeDealKanbanLoad(repository, clientCases, loading, error) }
    // Archived cases are removed before the split, so they appear in neither deals nor requests.
    val open = clientCases.value.filterNot { it.isArchived }
    // The two tests are independent: a case is a deal card when toDealPreview is non-null and a
    // request card when its deal is null.
    val columns = kanbanColumns(open.mapNotNull { it.toDealPreview() }, open.filter { it.deal == null })
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        // After a failed load the previous list stays on screen under the message; on the first
        // load that list is empty.
        error.value?.let { Text(it, color = Color(0xFFD84343)) }
        // Loading starts true, so this text also shows during the initial 250 ms pause.
        if (loading.value) Text("Загрузка…", color = textColor.copy(alpha = 0.6f))
        val content = EmployeeDealKanbanItemContent(columns, 200.dp, palette, textColor, onOpenChat)
        LazyRow(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keys are stage ids, so two columns with the same id would make LazyRow throw.
            items(columns.size, key = { columns[it].stage.id }) { content(this, it) }
        }
    }
}

/**
 * A request card's stage is the first option managerPipelineStageOptions returns for no deals and
 * just that request; first() throws if that list is empty. Columns follow the same function over
 * all deals and requests, in its order, and each takes the cards with its stage id, so a card
 * matching no column is not shown and a stage without cards still gets an empty column.
 */
internal fun kanbanColumns(deals: List<EmployeeDealRoomPreview>, requests: List<EmployeeClientCasePreview>): List<EmployeeKanbanColumn> {
    // Deal cards come before request cards, and sortedByDescending is stable, so on equal
    // timestamps deals stay above requests.
    val cards = deals.map { EmployeeKanbanCard.Deal(it) } + requests.map { request ->
        EmployeeKanbanCard.Request(request, managerPipelineStageOptions(emptyList(), listOf(request)).first())
    }
    return managerPipelineStageOptions(deals, requests).map { stage ->
        EmployeeKanbanColumn(stage, cards.filter { it.stage.id == stage.id }.sortedByDescending { it.timestamp })
    }
}

/**
 * On success the list is replaced and the error cleared; on any failure the old list is kept and
 * the error becomes the exception message, or the fallback text when that message is null.
 */
private suspend fun load(
    repository: EmployeeChatRepository,
    clientCases: MutableState<List<EmployeeClientCasePreview>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    loading.value = true
    runCatching { repository.loadClientCases() }
        .onSuccess {
            clientCases.value = it
            error.value = null
        }
        .onFailure { error.value = it.message ?: "Не удалось загрузить сделки" }
    // runCatching does not rethrow, so this runs after either outcome.
    loading.value = false
}

/**
 * The header shows a stage-colored bar, the title taking the free width, and the card count; each
 * column's cards scroll on their own.
 */
@Composable
internal fun KanbanStageColumn(
    column: EmployeeKanbanColumn,
    columnWidth: Dp,
    palette: ThemePalette,
    textColor: Color,
    onOpenChat: (EmployeeChatTarget) -> Unit,
) {
    Column(
        Modifier.width(columnWidth).fillMaxHeight()
            .background(textColor.copy(alpha = 0.04f).compositeOver(palette.background), RoundedCornerShape(14.dp))
            .padding(8.dp),
    ) {
        Row {
            Box(Modifier.width(6.dp).height(18.dp).background(column.stage.uiColor, RoundedCornerShape(3.dp)))
            Text(column.stage.title, color = textColor, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.weight(1f).padding(start = 6.dp))
            Text("${column.cards.size}", color = textColor.copy(alpha = 0.6f), fontSize = 13.sp)
        }
        val cards = column.cards
        val content = KanbanStageItemContent(cards, palette, textColor, onOpenChat)
        LazyColumn(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys come from KanbanCardCaseIdKey and must be unique within one column.
            items(cards.size, key = { KanbanCardCaseIdKey(cards[it]) }) { content(this, it) }
        }
    }
}

/**
 * Numbers are zero-padded to at least six digits: lead 42 gives 000042, while 1234567 stays as is.
 * A request whose contractor name is blank shows the client phone instead.
 */
@Composable
internal fun KanbanPreviewCard(card: EmployeeKanbanCard, palette: ThemePalette, textColor: Color, onClick: () -> Unit) {
    val text = when (card) {
        is EmployeeKanbanCard.Deal -> KanbanPreviewText(
            "Сделка №${card.value.leadNumber.toString().padStart(6, '0')}", card.value.dealName, card.value.contractorName,
        )
        is EmployeeKanbanCard.Request -> KanbanPreviewText(
            "Заявка №${card.value.leadNumber.toString().padStart(6, '0')}", card.value.clientName, card.value.contractorName.ifBlank { card.value.clientPhone },
        )
    }
    Surface(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = palette.background,
        border = BorderStroke(1.dp, card.stage.uiColor),
    ) {
        Column(Modifier.padding(10.dp)) {
            Row {
                Text(text.number, color = palette.roomsHeader, fontSize = 10.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                // The badge appears only for a positive unread count.
                if (card.unreadCount > 0) UnreadCounterBadge(card.unreadCount, palette)
            }
            Text(text.title, color = textColor, fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(text.subtitle, color = textColor.copy(alpha = 0.65f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

// Waits briefly, then reloads the client cases shown on the board.
private suspend fun employeeDealKanbanLoad(
    repository: EmployeeChatRepository,
    clientCases: MutableState<List<EmployeeClientCasePreview>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // Pauses 250 ms before reloading; if the coroutine is cancelled during the pause, load never
    // runs.
    delay(250)
    load(
        repository,
        clientCases,
        loading,
        error
    )
}

/**
 * Private to this file; a data class, so equality compares all three strings.
 */
private data class KanbanPreviewText(
    val number: String,
    val title: String,
    val subtitle: String,
)
