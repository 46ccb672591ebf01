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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvitra.rmk.employee.analytics.ManagerFinancialAnalyticsPanel
import com.norvitra.rmk.employee.analytics.ManagerFinancialRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The role's tool: coordinators see contractor analytics, sales managers their financial analytics.
 */
internal fun employeeRoleTool(session: EmployeeSession): EmployeeRoleTool = when {
    "coordinator" in session.profile.roleKeys -> EmployeeRoleTool.Coordinator
    "sales_manager" in session.profile.roleKeys -> EmployeeRoleTool.SalesManager
    else -> EmployeeRoleTool.None
}

private val redText = Color(0xFFD84343)

/**
 * The Tasks/analytics overlay: the employee's tasks (a task opens its case's chat) and the role's
 * analytics.
 */
@Composable
internal fun EmployeeTasksAnalyticsOverlay(
    session: EmployeeSession,
    repository: EmployeeChatRepository,
    tasksRepository: EmployeeTasksRepository,
    coordinatorAnalyticsRepository: CoordinatorAnalyticsRepository,
    contractorsRepository: ContractorsRepository,
    financialRepository: ManagerFinancialRepository,
    palette: ThemePalette,
    textColor: Color,
    onOpenChat: (EmployeeChatTarget) -> Unit,
) {
    var tab by remember { mutableStateOf(TasksAnalyticsTab.Tasks) }
    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = tab.ordinal, containerColor = palette.background, contentColor = textColor) {
            TasksAnalyticsTab.entries.forEach { entry -> Tab(selected = entry == tab, onClick = { tab = entry }, text = { Text(entry.title) }) }
        }
        when (tab) {
            TasksAnalyticsTab.Tasks -> EmployeeTasksPanel(repository, tasksRepository, palette, textColor, onOpenChat)
            TasksAnalyticsTab.Analytics -> when (employeeRoleTool(session)) {
                EmployeeRoleTool.Coordinator -> CoordinatorAnalyticsPanel(coordinatorAnalyticsRepository, contractorsRepository, palette, textColor)
                EmployeeRoleTool.SalesManager -> ManagerFinancialAnalyticsPanel(financialRepository, palette, textColor)
                EmployeeRoleTool.None -> Text("Для вашей роли аналитики нет", color = textColor, modifier = Modifier.padding(16.dp))
            }
        }
    }
}

@Composable
private fun EmployeeTasksPanel(
    repository: EmployeeChatRepository,
    tasksRepository: EmployeeTasksRepository,
    palette: ThemePalette,
    textColor: Color,
    onOpenChat: (EmployeeChatTarget) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var tasks by remember { mutableStateOf<List<EmployeeTask>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(tasksRepository) {
        runCatching { tasksRepository.load() }.onSuccess { tasks = it }.onFailure { error = it.message ?: "Не удалось загрузить задачи" }
    }
    val items = tasks.orEmpty()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        error?.let { item { Text(it, color = redText) } }
        if (tasks?.isEmpty() == true) item { Text("Задач нет", color = textColor.copy(alpha = 0.6f)) }
        items(items.size, key = { items[it].taskId }) { index ->
            TasksAnalyticsItemContent(index, items, palette, textColor, scope, repository, onOpenChat, onError = { error = it })
        }
    }
}

private val EmployeeTaskType.label: String
    get() = when (this) {
        EmployeeTaskType.UnassignedLead -> "Назначить менеджера"
        EmployeeTaskType.UnassignedContractor -> "Контрагент без менеджера"
        EmployeeTaskType.CollectContractorInformation -> "Данные контрагента"
        EmployeeTaskType.PrepareCommercialProposal -> "Подготовить КП"
        EmployeeTaskType.PrepareContract -> "Подготовить договор"
    }

@Composable
private fun EmployeeTaskCard(task: EmployeeTask, palette: ThemePalette, textColor: Color, onOpen: () -> Unit) {
    Surface(
        Modifier.fillMaxWidth().clickable(onClick = onOpen),
        shape = RoundedCornerShape(14.dp),
        color = textColor.copy(alpha = 0.05f).compositeOver(palette.background),
        border = BorderStroke(1.dp, palette.tapBorder.copy(alpha = 0.6f)),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(task.taskType.label, color = palette.tapBorder, fontSize = 11.sp, fontWeight = FontWeight.Black)
            Text(task.title, color = textColor, fontWeight = FontWeight.Bold)
            if (task.description.isNotBlank()) Text(task.description, color = textColor.copy(alpha = 0.7f), fontSize = 12.sp)
        }
    }
}

@Composable
private fun CoordinatorAnalyticsPanel(repository: CoordinatorAnalyticsRepository, contractorsRepository: ContractorsRepository, palette: ThemePalette, textColor: Color) {
    var reloadKey by remember { mutableStateOf(0) }
    val loaded by produceState<Result<CoordinatorContractorAnalytics>?>(null, repository, reloadKey) { value = runCatching { repository.load() } }
    var reassigning by remember { mutableStateOf<CoordinatorAnalyticsContractor?>(null) }
    val analytics = loaded?.getOrNull()
    val error = loaded?.exceptionOrNull()?.let { it.message ?: "Не удалось загрузить аналитику" }
    var view by remember { mutableStateOf(CoordinatorAnalyticsView.Managers) }
    var period by remember { mutableStateOf(CoordinatorAnalyticsDealPeriod.Year) }
    var managerFilter by remember { mutableStateOf<CoordinatorAnalyticsManager?>(null) }
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        error?.let { Text(it, color = redText) }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            CoordinatorAnalyticsView.entries.forEach { entry -> FilterChip(entry == view, onClick = { view = entry; managerFilter = null }, label = { Text(entry.title) }) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            CoordinatorAnalyticsDealPeriod.entries.forEach { entry -> FilterChip(entry == period, onClick = { period = entry }, label = { Text(entry.title) }) }
        }
        val managers = analytics?.managers.orEmpty()
        val contractors = analytics?.contractors.orEmpty().filter { managerFilter == null || it.managerAccountId == managerFilter?.accountId }
        if (view == CoordinatorAnalyticsView.Contractors) managerFilter?.let { Text("Менеджер: ${it.fullName}", color = textColor, fontWeight = FontWeight.Bold) }
        val content = ManagerAnalyticsListItemContent(managers, palette, textColor) { manager ->
            managerFilter = manager
            view = CoordinatorAnalyticsView.Contractors
        }
        // A contractor's card opens the choice of its new manager.
        val contractorCards = ContractorCardsItemContent(contractors, period, palette, textColor) { reassigning = it }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when (view) {
                CoordinatorAnalyticsView.Managers -> items(managers.size, key = { managers[it].accountId }) { index -> with(content) { invoke(index) } }
                CoordinatorAnalyticsView.Contractors -> items(contractors.size, key = { contractors[it].contractorId }) { index ->
                    with(contractorCards) { invoke(index) }
                }
            }
        }
    }
    reassigning?.let { contractor ->
        ReassignManagerDialog(contractor, contractorsRepository, palette, textColor, onReassigned = {
            reassigning = null
            reloadKey++
        }, onDismiss = { reassigning = null })
    }
}

@Composable
private fun ReassignManagerDialog(
    contractor: CoordinatorAnalyticsContractor,
    repository: ContractorsRepository,
    palette: ThemePalette,
    textColor: Color,
    onReassigned: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val options by produceState<List<ContractorManagerOption>>(emptyList(), repository) {
        value = runCatching { repository.loadManagers() }.onFailure { error.value = it.message }.getOrDefault(emptyList())
    }
    AlertDialog(
        onDismissRequest = { if (!saving.value) onDismiss() },
        title = { Text(contractor.legalName) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Сейчас: ${contractor.managerFullName}", color = textColor.copy(alpha = 0.7f), fontSize = 12.sp)
                options.filter { it.accountId != contractor.managerAccountId }.forEach { option ->
                    TextButton(onClick = {
                        saving.value = true
                        error.value = null
                        scope.launch { reassignManager(repository, contractor, option, { onReassigned() }, error, saving) }
                    }, enabled = !saving.value) { Text(option.fullName, color = palette.tapBorder) }
                }
                error.value?.let { Text(it, color = redText, fontSize = 12.sp) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, enabled = !saving.value) { Text("Отмена", color = textColor) } },
    )
}

internal val ContractorActivityBand.label: String
    get() = when (this) {
        ContractorActivityBand.Active -> "Активен"
        ContractorActivityBand.Attention -> "Требует внимания"
        ContractorActivityBand.Cooling -> "Остывает"
        ContractorActivityBand.Cold -> "Холодный"
        ContractorActivityBand.Never -> "Без сделок"
    }

internal val ContractorActivityBand.color: Color
    get() = when (this) {
        ContractorActivityBand.Active -> Color(0xFF2E7D5B)
        ContractorActivityBand.Attention -> Color(0xFFE0A100)
        ContractorActivityBand.Cooling -> Color(0xFF3A8BC5)
        ContractorActivityBand.Cold -> Color(0xFF5A6270)
        ContractorActivityBand.Never -> Color(0xFF9A9A9A)
    }

@Composable
private fun ManagerAnalyticsCard(manager: CoordinatorAnalyticsManager, palette: ThemePalette, textColor: Color, onClick: () -> Unit) {
    Surface(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = textColor.copy(alpha = 0.05f).compositeOver(palette.background),
        border = BorderStroke(1.dp, departmentUiColor(manager.department, palette.tapBorder)),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(manager.fullName, color = textColor, fontWeight = FontWeight.Bold)
            manager.department?.let { Text(it.name, color = textColor.copy(alpha = 0.65f), fontSize = 11.sp) }
            Text("Контрагентов: ${manager.contractorCount} · Сделок: ${manager.totalDealCount} · За 12 мес.: ${manager.dealsLast12Months}", color = textColor, fontSize = 12.sp)
            val activity = manager.activity
            val bands = listOf(
                ContractorActivityBand.Active to activity.active, ContractorActivityBand.Attention to activity.attention,
                ContractorActivityBand.Cooling to activity.cooling, ContractorActivityBand.Cold to activity.cold, ContractorActivityBand.Never to activity.never,
            ).filter { it.second > 0 }
            Row(Modifier.fillMaxWidth().height(8.dp)) {
                bands.forEach { (band, count) -> Box(Modifier.weight(count.toFloat()).fillMaxHeight().background(band.color)) }
            }
            Text(bands.joinToString(" · ") { "${it.first.label}: ${it.second}" }, color = textColor.copy(alpha = 0.7f), fontSize = 11.sp)
        }
    }
}

@Composable
internal fun ContractorActivityCard(contractor: CoordinatorAnalyticsContractor, period: CoordinatorAnalyticsDealPeriod, palette: ThemePalette, textColor: Color, onClick: () -> Unit = {}) {
    val deals = when (period) {
        CoordinatorAnalyticsDealPeriod.Month -> contractor.deals30Days
        CoordinatorAnalyticsDealPeriod.Quarter -> contractor.deals90Days
        CoordinatorAnalyticsDealPeriod.Year -> contractor.dealsLast12Months
        CoordinatorAnalyticsDealPeriod.All -> contractor.totalDealCount
    }
    Surface(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = textColor.copy(alpha = 0.05f).compositeOver(palette.background),
        border = BorderStroke(1.dp, contractor.activityBand.color),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row {
                Text(contractor.legalName, color = textColor, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text(contractor.activityBand.label, color = contractor.activityBand.color, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Text("ИНН ${contractor.inn} · ${contractor.managerFullName}", color = textColor.copy(alpha = 0.7f), fontSize = 11.sp)
            Text("Сделок (${period.title.lowercase()}): $deals", color = textColor, fontSize = 12.sp)
            Text(
                contractor.daysSinceLastDeal?.let { "Последняя сделка: ${contractor.lastDealAt} ($it дн. назад)" } ?: "Сделок ещё не было",
                color = textColor.copy(alpha = 0.7f),
                fontSize = 11.sp,
            )
        }
    }
}

@Composable
private fun LazyItemScope.TasksAnalyticsItemContent(
    index: Int,
    items: List<EmployeeTask>,
    palette: ThemePalette,
    textColor: Color,
    coroutineScope: CoroutineScope,
    chatRepository: EmployeeChatRepository?,
    onOpenClientChat: (EmployeeChatTarget) -> Unit,
    onError: (String) -> Unit,
) {
    val task = items[index]
    // The case lookup suspends, so each tap launches in coroutineScope. Repeated taps start
    // separate lookups for the same task.
    EmployeeTaskCard(
        task = task,
        palette = palette,
        textColor = textColor,
        onOpen = {
            coroutineScope.launch {
                // A failed case load is shown, not thrown.
                runCatching { openTaskCaseChat(chatRepository, task, onOpenClientChat) }
                    .onFailure { onError(it.message ?: "Не удалось открыть чат заявки") }
            }
        },
    )
}

/**
 * Private to this file; title is the user-facing label for each view.
 */
private enum class CoordinatorAnalyticsView(val title: String) {
    Managers("Менеджеры"),
    Contractors("Контрагенты"),
}

/**
 * Renders one card per index; items, palette and colour are fixed when built.
 */
private class ManagerAnalyticsListItemContent(
    private val items: List<CoordinatorAnalyticsManager>,
    private val palette: ThemePalette,
    private val textColor: Color,
    private val onManagerSelected: (CoordinatorAnalyticsManager) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val manager = items[index]
        ManagerAnalyticsCard(
            manager = manager,
            palette = palette,
            textColor = textColor,
            onClick = { onManagerSelected(manager) },
        )
    }
}
