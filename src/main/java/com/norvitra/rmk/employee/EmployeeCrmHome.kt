/*
 * Builds the employee CRM home screen. It overlays live room activity onto the client cases, sorts
 * them, splits them into per-tab lists and renders the chosen tab in a lazy list, with full-screen
 * Tools and Tasks/analytics overlays on top. Card composables and small per-index item classes
 * draw the rows. Several MutableState holders are created in EmployeeCrmHome and handed down: an
 * archived row sets restorePending or reasonPreview, and the dialogs at the end of EmployeeCrmHome
 * read them. The restore dialog then runs restoreEmployeeClientCase and refreshes the case list.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Handyman
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvitra.rmk.employee.analytics.ManagerFinancialRepository
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * The when is exhaustive over the tab enum, so a new tab entry won't compile until it gets a label
 * here. The tab row shows this label followed by the tab's item count.
 */
internal val EmployeePreviewTab.title: String
    get() = when (this) {
        EmployeePreviewTab.Deals -> "Сделки"
        EmployeePreviewTab.CompletedDeals -> "Завершённые"
        EmployeePreviewTab.UnassignedLeads -> "Без менеджера"
        EmployeePreviewTab.AssignedLeads -> "Заявки"
        EmployeePreviewTab.FailedCases -> "Не состоялись"
        EmployeePreviewTab.DeferredCases -> "Отложенный спрос"
    }

/**
 * The CRM home: the client cases sorted into the preview tabs, and the Tools and Tasks/analytics
 * overlays. A case opens its chat through onOpenChat.
 */
@Composable
internal fun EmployeeCrmHome(
    session: EmployeeSession,
    repository: EmployeeChatRepository,
    tasksRepository: EmployeeTasksRepository,
    coordinatorAnalyticsRepository: CoordinatorAnalyticsRepository,
    financialRepository: ManagerFinancialRepository,
    catalogRepository: CatalogRepository,
    contractorsRepository: ContractorsRepository,
    clientCases: MutableState<List<EmployeeClientCasePreview>>,
    palette: ThemePalette,
    textColor: Color,
    onOpenChat: (EmployeeChatTarget) -> Unit,
    modifier: Modifier = Modifier,
    drawerButtons: @Composable () -> Unit = {},
    trailingButtons: @Composable () -> Unit = {},
) {
    // This scope belongs to the composition, so a refresh or restore launched from it is cancelled
    // when the home screen leaves composition.
    val scope = rememberCoroutineScope()
    val dialPhone = rememberPhoneDialer()
    // Keyed on repository, so a different repository starts with an empty activity map instead of
    // the previous repository's rooms.
    val activities = remember(repository) { mutableStateOf<Map<String, EmployeeCaseRoomActivity>>(emptyMap()) }
    // The collection restarts whenever the repository changes. Each emission replaces the map
    // through the collector, which recomposes the case list below.
    LaunchedEffect(repository) { repository.clientCaseActivities.collect(EmployeeCaseActivitiesCollector(activities)) }
    // Coordinator mode shows the unassigned-leads tab, changes the add button's label and is
    // passed to archived rows.
    val coordinatorMode = session.hasPermission("client_cases.assign_manager")
    // With this permission, the Deals and AssignedLeads tabs are grouped into one section per
    // owner.
    val groupedByOwner = session.hasPermission("client_cases.manage_assigned")
    // Not keyed on the session. If the chosen tab is later left out of tabs, the tab row's index
    // falls back to zero, but this value still selects the shown list.
    var tab by remember { mutableStateOf(EmployeePreviewTab.Deals) }
    // A null value means no overlay; the home column is visible and accessible.
    var overlay by remember { mutableStateOf<TopOverlay?>(null) }
    // Opens EmployeeLeadDialog. Both dismissing it and creating a lead close it again.
    var leadOpen by remember { mutableStateOf(false) }
    // The archived case whose reason dialog is open, or null. Archived rows set it through the
    // state they are given.
    val reasonPreview = remember { mutableStateOf<EmployeeClientCasePreview?>(null) }
    // restoring stays true while a restore request is running. It disables the confirm button and
    // blocks outside dismissal of the restore dialog. restoreError holds the last failure message;
    // an empty string shows no error text.
    val restorePending = remember { mutableStateOf<EmployeeClientCasePreview?>(null) }
    val restoring = remember { mutableStateOf(false) }
    val restoreError = remember { mutableStateOf("") }

    // Room activity (unread, latest message) of a case's client room and its deal's room.
    val cases = clientCases.value.map { case ->
        val rooms = listOfNotNull(activities.value[case.roomId], case.deal?.employeeRoomId?.let(activities.value::get))
        // A case with no known room activity is kept as it came. Otherwise, for example, a client
        // room at timestamp 100 with 2 unread and a deal room at 200 with 3 unread give timestamp
        // 200, unreadCount 5 and the deal room's last message. On a timestamp tie, maxBy keeps the
        // first room, which is the client room.
        if (rooms.isEmpty()) case else case.copy(
            timestamp = rooms.maxOf { it.timestamp },
            unreadCount = rooms.sumOf { it.unreadCount },
            lastMessage = rooms.maxBy { it.timestamp }.lastMessage,
        )
    }.sortedWith(compareByDescending<EmployeeClientCasePreview> { it.timestamp }.thenByDescending { it.createdAt })
    // Archived cases are left out of the four working tabs. They only reach the failed and
    // deferred tabs, which filter on cases directly.
    val open = cases.filterNot { it.isArchived }
    // Only open cases whose toDealPreview gives a value become deals. Requests are the open cases
    // that have no deal at all.
    val deals = open.mapNotNull { it.toDealPreview() }
    val requests = open.filter { it.deal == null }
    // The values are List<Any> because the deal tabs hold EmployeeDealRoomPreview and the other
    // tabs hold EmployeeClientCasePreview. The rendering branches below cast on that basis. An
    // archived case whose kind is neither "failed" nor "deferred" appears in no tab.
    val lists: Map<EmployeePreviewTab, List<Any>> = mapOf(
        EmployeePreviewTab.Deals to deals.filterNot { it.isCompletedDeal },
        EmployeePreviewTab.CompletedDeals to deals.filter { it.isCompletedDeal },
        EmployeePreviewTab.UnassignedLeads to requests.filterNot { it.hasAssignedManager },
        EmployeePreviewTab.AssignedLeads to requests.filter { it.hasAssignedManager },
        EmployeePreviewTab.FailedCases to cases.filter { it.isArchived && it.archiveKind == "failed" },
        EmployeePreviewTab.DeferredCases to cases.filter { it.isArchived && it.archiveKind == "deferred" },
    )
    // Without coordinator mode the unassigned tab is hidden, but its list is still built in lists.
    val tabs = EmployeePreviewTab.entries.filter { coordinatorMode || it != EmployeePreviewTab.UnassignedLeads }

    // Under an open overlay the home is covered, so its semantics are cleared.
    Column(modifier.fillMaxSize().background(palette.background).safeDrawingPadding().then(if (overlay != null) Modifier.clearAndSetSemantics {} else Modifier)) {
        Row(Modifier.fillMaxWidth().background(palette.roomsHeader).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Header icons and title use a color chosen to contrast with the header background.
            val headerContent = contrastingContentColor(palette.roomsHeader)
            drawerButtons()
            // One line: on a narrow screen the icon buttons take the room and the title is cut.
            Text("РМК CRM", color = headerContent, fontSize = 18.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).padding(8.dp))
            // The add button is offered only to roles that have a role tool. Its accessibility
            // label says lead or request depending on coordinator mode.
            if (employeeRoleTool(session) != EmployeeRoleTool.None) {
                IconButton(onClick = { leadOpen = true }) { Icon(Icons.Default.Add, if (coordinatorMode) "Новый лид" else "Новая заявка", tint = headerContent) }
            }
            // Setting overlay draws the Tools screen over the home screen. The home's semantics
            // are cleared while the overlay is open.
            IconButton(onClick = { overlay = TopOverlay.Tools }) { Icon(Icons.Default.Handyman, "Инструменты", tint = headerContent) }
            IconButton(onClick = { overlay = TopOverlay.TasksAnalytics }) { Icon(Icons.Default.Checklist, "Задачи и аналитика", tint = headerContent) }
            trailingButtons()
        }
        // indexOf returns -1 when the current tab is not among tabs. coerceAtLeast(0) then moves
        // the indicator to the first tab instead of passing an invalid index.
        ScrollableTabRow(selectedTabIndex = tabs.indexOf(tab).coerceAtLeast(0), containerColor = palette.background, contentColor = textColor, edgePadding = 8.dp) {
            tabs.forEach { entry ->
                Tab(selected = entry == tab, onClick = { tab = entry }, text = { Text("${entry.title} · ${lists.getValue(entry).size}", fontSize = 12.sp) })
            }
        }
        // The list's content reads this copy, never the state, so it can't pair one tab with another's items.
        val shownTab = tab
        // getValue cannot fail here because lists has an entry for every tab enum value.
        val items = lists.getValue(shownTab)
        LazyColumn(Modifier.fillMaxWidth().weight(1f), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // This placeholder has no key and is added only when the tab has no items, so it never
            // competes with the keyed rows.
            if (items.isEmpty()) item { Text("Здесь пока пусто", color = textColor.copy(alpha = 0.6f)) }
            // The three callbacks wrap the same preview data in different chat targets: the deal
            // room, the client side of the deal, or a new request.
            val onDeal = { deal: EmployeeDealRoomPreview -> onOpenChat(EmployeeChatTarget.Deal(deal)) }
            val onClient = { deal: EmployeeDealRoomPreview -> onOpenChat(EmployeeChatTarget.ClientDeal(deal)) }
            val onRequest = { request: EmployeeClientCasePreview -> onOpenChat(EmployeeChatTarget.NewRequest(request)) }
            when (shownTab) {
                EmployeePreviewTab.Deals -> if (groupedByOwner) {
                    // groupBy gives each owner exactly one section, so ownerId is a unique key for
                    // the lazy list.
                    val sections = ownerSections(items.map { ManagerCasePreviewItem.Deal(it as EmployeeDealRoomPreview) }, session)
                    items(sections.size, key = { sections[it].ownerId }) { ManagerCaseSectionItem(sections, palette, textColor, true, 0f, repository, dialPhone, onDeal, onClient)(this, it) }
                } else {
                    // Lazy list keys must be unique, so each case may appear in this list only
                    // once.
                    items(items.size, key = { (items[it] as EmployeeDealRoomPreview).caseId }) { DealPreviewListItem(items, true, 0f, palette, textColor, repository, dialPhone, onDeal, onClient)(this, it) }
                }
                EmployeePreviewTab.CompletedDeals -> {
                    // Completed deals are never grouped by owner and are drawn with expanded set
                    // to false, without the client line or chat button.
                    val completed = items.map { ManagerCasePreviewItem.Deal(it as EmployeeDealRoomPreview) }
                    items(completed.size, key = { completed[it].key }) { ManagerCaseItemContent(completed, false, 0f, palette, textColor, repository, dialPhone, onDeal, onClient, onRequest)(this, it) }
                }
                EmployeePreviewTab.UnassignedLeads -> {
                    val list = items.map { it as EmployeeClientCasePreview }
                    // The two booleans are passed positionally as the unassigned and assigned
                    // flags. The assigned-leads branch below passes them the other way round.
                    items(list.size, key = { list[it].caseId }) { ItemContent(list, true, false, palette, textColor, onRequest)(this, it) }
                }
                EmployeePreviewTab.AssignedLeads -> if (groupedByOwner) {
                    // The same grouping as for deals, applied to open requests that have a
                    // manager.
                    val sections = ownerSections(items.map { ManagerCasePreviewItem.Request(it as EmployeeClientCasePreview) }, session)
                    items(sections.size, key = { sections[it].ownerId }) { ManagerCaseSectionItemContent(sections, palette, textColor, true, 0f, repository, dialPhone, onDeal, onClient, onRequest)(this, it) }
                } else {
                    val list = items.map { it as EmployeeClientCasePreview }
                    items(list.size, key = { list[it].caseId }) { ItemContent(list, false, true, palette, textColor, onRequest)(this, it) }
                }
                EmployeePreviewTab.FailedCases, EmployeePreviewTab.DeferredCases -> {
                    // One row object serves every index of either archive tab. Its deferred flag
                    // comes from the tab being shown. Its restore callback sets restorePending,
                    // which opens the restore dialog below.
                    val row = ArchivedCasePreviewItem(items, textColor, palette, shownTab == EmployeePreviewTab.DeferredCases, coordinatorMode, { restorePending.value = it }, reasonPreview)
                    items(items.size, key = { (items[it] as EmployeeClientCasePreview).caseId }) { row(this, it) }
                }
            }
        }
    }

    // The overlay is drawn after the home column in the same parent, so its opaque full-size
    // surface covers the home screen.
    overlay?.let { shown ->
        Surface(Modifier.fillMaxSize(), color = palette.background) {
            Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (shown == TopOverlay.Tools) "Инструменты" else "Задачи и аналитика", color = textColor, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // Closing resets overlay to null, which also brings back the home screen's
                    // semantics.
                    IconButton(onClick = { overlay = null }) { Icon(Icons.Default.Close, "Закрыть", tint = textColor) }
                }
                when (shown) {
                    // Only Tools takes the overlay value; EmployeeToolsOverlay uses it to decide
                    // when its tab check runs.
                    TopOverlay.Tools -> EmployeeToolsOverlay(shown, session, repository, catalogRepository, contractorsRepository, palette, textColor, onOpenChat)
                    TopOverlay.TasksAnalytics -> EmployeeTasksAnalyticsOverlay(session, repository, tasksRepository, coordinatorAnalyticsRepository, contractorsRepository, financialRepository, palette, textColor, onOpenChat)
                }
            }
        }
    }
    // After a lead is created, the dialog closes and the case list is refetched in the background.
    if (leadOpen) {
        EmployeeLeadDialog(session, repository, palette, textColor, onDismiss = { leadOpen = false }, onCreated = {
            leadOpen = false
            scope.launch { refreshClientCases(repository, clientCases) }
        })
    }
    // A null or blank archive reason shows a fixed fallback text instead of an empty dialog.
    reasonPreview.value?.let { case ->
        AlertDialog(
            onDismissRequest = { reasonPreview.value = null },
            icon = ComposableSingletons.warningIcon,
            title = ComposableSingletons.reasonLabel,
            text = { Text(case.archiveReason?.takeIf { it.isNotBlank() } ?: "Причина не указана") },
            confirmButton = { Button(onClick = { reasonPreview.value = null }, content = ComposableSingletons.okButtonContent) },
        )
    }
    // The lead number is zero-padded to six digits, so 42 shows as 000042. Longer numbers are
    // shown in full.
    restorePending.value?.let { case ->
        AlertDialog(
            onDismissRequest = { if (!restoring.value) restorePending.value = null },
            title = { Text("Вернуть в работу заявку №${case.leadNumber.toString().padStart(6, '0')}?") },
            text = { if (restoreError.value.isNotEmpty()) Text(restoreError.value, color = Color(0xFFD84343)) },
            confirmButton = {
                Button(
                    onClick = {
                        restoring.value = true
                        restoreError.value = ""
                        scope.launch {
                            // restoring is set and the old error cleared before this launch, so a
                            // retry hides the previous message. The refresh is launched separately
                            // and is not awaited here.
                            restoreEmployeeClientCase(repository, case, { scope.launch { refreshClientCases(repository, clientCases) } }, restoring, restorePending, restoreError)
                        }
                    },
                    enabled = !restoring.value,
                    content = ComposableSingletons.returnButtonContent,
                )
            },
            dismissButton = { TextButton(onClick = { restorePending.value = null }, content = ComposableSingletons.cancelButtonContent) },
        )
    }
}

/** The viewer's own cases first, then one section per other manager. */
private fun ownerSections(items: List<ManagerCasePreviewItem>, session: EmployeeSession): List<ManagerCasePreviewSection> =
    items.groupBy { it.ownerId }.map { (ownerId, owned) ->
        ManagerCasePreviewSection(ownerId, owned.first().ownerName.ifBlank { "Без менеджера" }, ownerId == session.profile.accountId, owned)
    }.sortedByDescending { it.mine }

/**
 * The counter is capped in the display: 150 shows as "99+", while 99 shows as "99".
 */
@Composable
fun UnreadCounterBadge(count: Long, palette: ThemePalette, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) is a percentage, so the badge gets fully rounded ends whatever its
    // width.
    Surface(modifier, shape = RoundedCornerShape(50), color = palette.tapBorder) {
        Text(
            if (count > 99) "99+" else count.toString(),
            color = contrastingContentColor(palette.tapBorder),
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
        )
    }
}

/**
 * The card tint is the text color at 5.5% opacity composited over the background, so it follows
 * whichever palette is active.
 */
@Composable
private fun PreviewCardSurface(palette: ThemePalette, textColor: Color, onClick: () -> Unit, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = textColor.copy(alpha = 0.055f).compositeOver(palette.background),
        border = BorderStroke(1.dp, textColor.copy(alpha = 0.24f)),
    ) { Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) { content() } }
}

/**
 * The number text takes all the remaining width, which pushes the badge to the trailing edge. The
 * badge is drawn only for a positive unread count.
 */
@Composable
private fun PreviewNumberRow(number: String, unread: Long, palette: ThemePalette) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(number, color = palette.roomsHeader, fontSize = 10.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
        if (unread > 0) UnreadCounterBadge(unread, palette)
    }
}

/**
 * Tapping the card opens the deal chat. When expanded, the card also shows the client line and a
 * separate client chat button.
 */
@Composable
internal fun DealPreviewCard(
    deal: EmployeeDealRoomPreview,
    expanded: Boolean,
    compactCardWidth: Float,
    palette: ThemePalette,
    textColor: Color,
    repository: EmployeeChatRepository,
    dialPhone: (String) -> Unit,
    onDealClick: (EmployeeDealRoomPreview) -> Unit,
    onClientClick: (EmployeeDealRoomPreview) -> Unit,
) {
    // A fixed width is used only when the card is collapsed and compactCardWidth is positive.
    // Every call in this file passes 0f, so those cards fill the width.
    Box(if (!expanded && compactCardWidth > 0f) Modifier.width(compactCardWidth.dp) else Modifier.fillMaxWidth()) {
        PreviewCardSurface(palette, textColor, onClick = { onDealClick(deal) }) {
            PreviewNumberRow("Сделка №${deal.leadNumber.toString().padStart(6, '0')}", deal.unreadCount, palette)
            Text(deal.dealName, color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A 10dp dot colored by the deal stage, set beside the stage action text.
                Box(Modifier.width(10.dp).height(10.dp).background(deal.stage.uiColor, RoundedCornerShape(50)))
                Text(deal.stageActionTitle(), color = textColor.copy(alpha = 0.7f), fontSize = 11.sp, modifier = Modifier.padding(start = 6.dp))
            }
            Text(deal.contractorName, color = textColor.copy(alpha = 0.7f), fontSize = 11.sp)
            if (expanded) {
                // The phone is formatted only for display. The dialer receives the raw clientPhone
                // value.
                Text(
                    "${deal.clientName} · ${formatRussianPhoneInput(deal.clientPhone)}",
                    color = textColor,
                    fontSize = 12.sp,
                    modifier = Modifier.clickable { dialPhone(deal.clientPhone) },
                )
                // Zero content padding lines the button text up with the card's other text.
                TextButton(onClick = { onClientClick(deal) }, contentPadding = PaddingValues(0.dp)) { Text("Чат с клиентом", color = palette.tapBorder, fontSize = 12.sp) }
            }
        }
    }
}

@Composable
internal fun NewRequestPreviewCard(
    request: EmployeeClientCasePreview,
    unassignedView: Boolean,
    assignedView: Boolean,
    palette: ThemePalette,
    textColor: Color,
    onRequestClick: (EmployeeClientCasePreview) -> Unit,
) {
    // Tapping the card opens the request as a new-request chat target.
    PreviewCardSurface(palette, textColor, onClick = { onRequestClick(request) }) {
        PreviewNumberRow("Заявка №${request.leadNumber.toString().padStart(6, '0')}", request.unreadCount, palette)
        Text(request.clientName, color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Black)
        // When the contractor name is blank, the formatted client phone is shown instead.
        Text(request.contractorName.ifBlank { formatRussianPhoneInput(request.clientPhone) }, color = textColor.copy(alpha = 0.7f), fontSize = 11.sp)
        if (request.equipmentNames.isNotEmpty()) Text(request.equipmentNames.joinToString(", "), color = textColor.copy(alpha = 0.7f), fontSize = 11.sp)
        // The two flags are independent; each adds its own line only when it is true.
        if (unassignedView) Text("Менеджер не назначен", color = palette.tapBorder, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        // A request without an assigned manager shows no manager line, even in the assigned view.
        if (assignedView) request.assignedManager?.let { Text("Менеджер: ${it.fullName}", color = textColor.copy(alpha = 0.7f), fontSize = 11.sp) }
        // The last message stays on one line and is cut with an ellipsis.
        if (request.lastMessage.isNotBlank()) Text(request.lastMessage, color = textColor, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
internal fun ManagerCaseOwnerSection(
    title: String,
    subtitle: String,
    count: Int,
    mine: Boolean,
    palette: ThemePalette,
    textColor: Color,
    content: @Composable () -> Unit,
) {
    // The header shows the count passed in, and the caller's content follows it. The spacer adds
    // 6dp after the content on top of the 8dp spacing.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The viewer's own section is marked by drawing its title in the accent color.
                Text(title, color = if (mine) palette.tapBorder else textColor, fontSize = 15.sp, fontWeight = FontWeight.Black)
                Text(subtitle, color = textColor.copy(alpha = 0.6f), fontSize = 11.sp)
            }
            Text("$count", color = textColor, fontWeight = FontWeight.Bold)
        }
        content()
        Spacer(Modifier.height(6.dp))
    }
}

@Composable
internal fun ManagerCasePreviewItemCard(
    item: ManagerCasePreviewItem,
    expanded: Boolean,
    compactCardWidth: Float,
    palette: ThemePalette,
    textColor: Color,
    repository: EmployeeChatRepository,
    dialPhone: (String) -> Unit,
    onDealClick: (EmployeeDealRoomPreview) -> Unit,
    onClientClick: (EmployeeDealRoomPreview) -> Unit,
    onRequestClick: (EmployeeClientCasePreview) -> Unit,
) {
    // A request here is always drawn in the assigned view, so the card never shows the "not
    // assigned" line.
    when (item) {
        is ManagerCasePreviewItem.Deal -> DealPreviewCard(item.value, expanded, compactCardWidth, palette, textColor, repository, dialPhone, onDealClick, onClientClick)
        is ManagerCasePreviewItem.Request -> NewRequestPreviewCard(item.value, false, true, palette, textColor, onRequestClick)
    }
}

@Composable
private fun ArchivedCasePreviewCardContent(
    preview: EmployeeClientCasePreview,
    textColor: Color,
    isDeal: Boolean,
    deferred: Boolean,
    coordinatorMode: Boolean,
    palette: ThemePalette,
    onRestore: (EmployeeClientCasePreview) -> Unit,
    reasonPreview: MutableState<EmployeeClientCasePreview?>,
) {
    // Only forwards all of its arguments to the archived row content object and draws it.
    ArchivedCasePreviewRowContent(preview, textColor, isDeal, deferred, coordinatorMode, palette, onRestore, reasonPreview).Content()
}

/**
 * Renders one deal card per index, passing every shared setting and callback through unchanged.
 */
@Suppress("UNCHECKED_CAST")
private class DealPreviewListItem(
    private val items: List<Any>,
    private val expanded: Boolean,
    private val compactCardWidth: Float,
    private val palette: ThemePalette,
    private val textColor: Color,
    private val repository: EmployeeChatRepository,
    private val dialPhone: (String) -> Unit,
    private val onDealClick: (EmployeeDealRoomPreview) -> Unit,
    private val onClientClick: (EmployeeDealRoomPreview) -> Unit
) {
    /**
     * Called from the lazy list's item lambda, with that item scope and the item's index.
     */
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry in items must be an EmployeeDealRoomPreview, or this cast throws.
        val deal = items[index] as EmployeeDealRoomPreview
        DealPreviewCard(
            deal = deal,
            expanded = expanded,
            compactCardWidth = compactCardWidth,
            palette = palette,
            textColor = textColor,
            repository = repository,
            dialPhone = dialPhone,
            onDealClick = onDealClick,
            onClientClick = onClientClick
        )
    }
}

/**
 * Renders one owner section per index, with a header and that owner's deal cards beneath it.
 */
@Suppress("UNCHECKED_CAST")
private class ManagerCaseSectionItem(
    private val items: List<Any>,
    private val palette: ThemePalette,
    private val textColor: Color,
    private val expanded: Boolean,
    private val compactCardWidth: Float,
    private val repository: EmployeeChatRepository,
    private val dialPhone: (String) -> Unit,
    private val onDealClick: (EmployeeDealRoomPreview) -> Unit,
    private val onClientClick: (EmployeeDealRoomPreview) -> Unit
) {
    /**
     * Draws the section at this index. Its header count covers every item in the section, while
     * the body below draws only deals.
     */
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry in items must be a ManagerCasePreviewSection, or this cast throws.
        val section = items[index] as ManagerCasePreviewSection
        ManagerCaseOwnerSection(
            title = if (section.mine) "\u041c\u043e\u0438 \u0441\u0434\u0435\u043b\u043a\u0438" else section.ownerName,
            subtitle = if (section.mine) "\u041b\u0438\u0447\u043d\u0430\u044f \u0440\u0430\u0431\u043e\u0442\u0430" else "\u041c\u0435\u043d\u0435\u0434\u0436\u0435\u0440 \u043c\u043e\u0435\u0439 \u0433\u0440\u0443\u043f\u043f\u044b",
            count = section.items.size,
            mine = section.mine,
            palette = palette,
            textColor = textColor
        ) {
            // An empty section still shows its header, with a count of zero. Only deals are drawn here.
            section.items.filterIsInstance<ManagerCasePreviewItem.Deal>().forEach { item ->
                DealPreviewCard(
                    deal = item.value,
                    expanded = expanded,
                    compactCardWidth = compactCardWidth,
                    palette = palette,
                    textColor = textColor,
                    repository = repository,
                    dialPhone = dialPhone,
                    onDealClick = onDealClick,
                    onClientClick = onClientClick
                )
            }
        }
    }
}

/**
 * Draws one archived case card for a lazy-list index, with shared styling and callbacks.
 */
@Suppress("UNCHECKED_CAST")
private class ArchivedCasePreviewItem(
    private val items: List<Any>,
    private val textColor: Color,
    private val palette: ThemePalette,
    private val deferred: Boolean,
    private val coordinatorMode: Boolean,
    private val onRestore: (EmployeeClientCasePreview) -> Unit,
    private val reasonPreview: MutableState<EmployeeClientCasePreview?>
) {
    /**
     * Draws the archived case at this index inside the card surface below.
     */
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry in items must be an EmployeeClientCasePreview, or this cast throws.
        val preview = items[index] as EmployeeClientCasePreview
        // Only the exact, case-sensitive kind "deal" counts as a deal.
        val isDeal = preview.kind == "deal"
        // A minimum height of 142dp keeps each archived card at least that tall whatever its
        // content. Unlike the other preview cards, it also has a 2dp shadow.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 142.dp),
            shape = RoundedCornerShape(16.dp),
            color = textColor.copy(alpha = 0.055f).compositeOver(palette.background),
            tonalElevation = 0.dp,
            shadowElevation = 2.dp,
            border = BorderStroke(1.dp, textColor.copy(alpha = 0.24f))
        ) {
            ArchivedCasePreviewCardContent(preview, textColor, isDeal, deferred, coordinatorMode, palette, onRestore, reasonPreview)
        }
    }
}

/**
 * Runs the restore request and records its outcome in the dialog's state holders. Any exception is
 * caught, so it never reaches the launching coroutine.
 */
private suspend fun restoreEmployeeClientCase(
    repository: EmployeeChatRepository,
    clientCase: EmployeeClientCasePreview,
    onClientCasesChanged: () -> Unit,
    restoring: MutableState<Boolean>,
    restorePending: MutableState<EmployeeClientCasePreview?>,
    restoreError: MutableState<String>
) {
    // Failure keeps restorePending set; only success clears it and notifies listeners.
    runCatching { repository.restoreClientCase(clientCase.caseId) }
        .onSuccess {
            // The dialog state is reset before the callback runs, so the dialog is already closed
            // when the case list refresh begins.
            restoring.value = false
            restorePending.value = null
            onClientCasesChanged()
        }
        .onFailure { error ->
            restoreError.value = error.message ?: "Не удалось восстановить"
            // The dialog stays open with the error text shown, and the button is enabled again for
            // a retry.
            restoring.value = false
        }
}

/**
 * Forwards each emitted activity map into the Compose state that EmployeeCrmHome reads to enrich
 * its cases.
 */
private class EmployeeCaseActivitiesCollector(
    private val clientCaseActivities: MutableState<Map<String, EmployeeCaseRoomActivity>>
) : FlowCollector<Map<String, EmployeeCaseRoomActivity>> {
    override suspend fun emit(value: Map<String, EmployeeCaseRoomActivity>) {
        // Each emission replaces the entire map, so keys absent from it disappear.
        clientCaseActivities.value = value
    }
}

/**
 * Keeps the selected tool tab among the tabs on offer. It is called from a LaunchedEffect in
 * EmployeeToolsOverlay.
 */
private suspend fun ensureToolsTabSelected(
    overlay: TopOverlay,
    availableRoleTabs: List<RoleToolTab>,
    roleToolTab: MutableState<RoleToolTab>,
) {
    // Runs only while the Tools overlay is shown. A tab that is no longer offered falls back to
    // Kanban.
    if (overlay == TopOverlay.Tools && roleToolTab.value !in availableRoleTabs) {
        // Kanban is the fallback because it is the first tool tab and the initial selection.
        roleToolTab.value = RoleToolTab.Kanban
    }
}

/**
 * The Tools overlay: one tab per tool that the employee's role offers.
 */
@Composable
private fun EmployeeToolsOverlay(
    overlay: TopOverlay,
    session: EmployeeSession,
    repository: EmployeeChatRepository,
    catalogRepository: CatalogRepository,
    contractorsRepository: ContractorsRepository,
    palette: ThemePalette,
    textColor: Color,
    onOpenChat: (EmployeeChatTarget) -> Unit,
) {
    // listOf builds a new list on each recomposition, but lists compare by content. The effect key
    // therefore stays the same, and the effect reruns only when overlay changes.
    val availableRoleTabs = listOf(RoleToolTab.Kanban, RoleToolTab.Contractors, RoleToolTab.Catalog)
    // This state lives only while the overlay is composed. Closing the overlay or switching to the
    // other one discards it, so reopening Tools starts on Kanban.
    val roleToolTab = remember { mutableStateOf(RoleToolTab.Kanban) }
    LaunchedEffect(overlay, availableRoleTabs) { ensureToolsTabSelected(overlay, availableRoleTabs, roleToolTab) }
    Column(Modifier.fillMaxSize()) {
        // Same guard as the home tab row: an index of -1 becomes 0 instead of being passed to the
        // tab row.
        ScrollableTabRow(selectedTabIndex = availableRoleTabs.indexOf(roleToolTab.value).coerceAtLeast(0), containerColor = palette.background, contentColor = textColor, edgePadding = 8.dp) {
            availableRoleTabs.forEach { tool -> Tab(selected = tool == roleToolTab.value, onClick = { roleToolTab.value = tool }, text = { Text(tool.title) }) }
        }
        // Only the selected tool's content is composed. Switching tabs discards the previous
        // tool's composition state.
        when (roleToolTab.value) {
            RoleToolTab.Kanban -> EmployeeDealKanbanBoard(session, repository, palette, textColor, onOpenChat)
            RoleToolTab.Contractors -> ContractorsContent(session, contractorsRepository, repository, palette, textColor, onOpenChat)
            RoleToolTab.Catalog -> EmployeeCatalogTool(catalogRepository, palette, textColor)
        }
    }
}
