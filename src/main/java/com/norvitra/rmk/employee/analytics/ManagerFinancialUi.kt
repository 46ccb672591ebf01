/*
 * Turns the forecast payments of a snapshot's deals into per-day totals in one display currency
 * and shows them two ways. managerCashflowDays parses, converts and groups the payments.
 * ManagerFinancialAnalyticsPanel loads the snapshot once and keeps the currency, tab, selected day
 * and period inputs as state. It hands the days either to DenseTimelineItemContent, one bar per
 * day that has payments, or, after calendarDays fills whole months, to
 * CalendarTimelineItemContent. Taps in both charts come back through onDaySelected into
 * selectedDay, whose payments are listed under the chart. CutoffKeyCollector follows the first
 * visible bar so the scrolled timeline can say where it starts.
 */
package com.norvitra.rmk.employee.analytics

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvitra.rmk.employee.ThemePalette
import com.norvitra.rmk.employee.contrastingContentColor
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlinx.datetime.toJavaLocalDate
import kotlinx.datetime.toKotlinLocalDate

/** Bars of payments already due, due within 30 days, and later. */
internal val ForecastCoral = Color(0xFFFF7F6B)
internal val ForecastLime = Color(0xFFB5D334)
internal val ForecastCyan = Color(0xFF38C6D9)

/**
 * The forecast payments of the deals, converted to the currency and summed per day.
 */
internal fun managerCashflowDays(snapshot: ManagerFinancialSnapshot, currency: ManagerDisplayCurrency): List<ManagerCashflowDay> =
    snapshot.analytics.deals.flatMap { deal ->
        deal.paymentForecast.mapNotNull { payment ->
            val date = runCatching { LocalDate.parse(payment.paymentDate.take(10)) }.getOrNull() ?: return@mapNotNull null
            // The date above is parsed from its first ten characters only, so a trailing time is
            // ignored. The amount accepts a comma decimal and space group separators: "1 234,50"
            // becomes "1234.50", then 1234.5. A payment whose date or amount still fails to parse
            // is dropped, not counted as zero.
            val amount = payment.amount.replace(',', '.').replace(" ", "").toDoubleOrNull() ?: return@mapNotNull null
            // A payment that convertFinancialAmount cannot convert into the display currency is
            // dropped too.
            val converted = convertFinancialAmount(amount, deal.contractCurrency, currency.code, snapshot.rates) ?: return@mapNotNull null
            // Afterwards the payments are grouped by date and sorted ascending. Each day's key is
            // its ISO date string, so keys are unique per day and work as LazyRow item keys.
            ManagerDisplayPayment(deal, payment, date, converted)
        }
    }.groupBy { it.date }.toSortedMap().map { (date, payments) -> ManagerCashflowDay(date.toString(), date, payments.sumOf { it.amount }, payments) }

/**
 * The sales manager's expected payments: by day as bars, or over a chosen period on a calendar, in
 * RUB, USD, EUR or CNY.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ManagerFinancialAnalyticsPanel(repository: ManagerFinancialRepository, palette: ThemePalette, textColor: Color) {
    // Stays null until load succeeds. While it is null, days is empty and the totals and rate
    // lines are hidden.
    var snapshot by remember { mutableStateOf<ManagerFinancialSnapshot?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var currency by remember { mutableStateOf(managerDisplayCurrencies.first()) }
    var chartTab by remember { mutableStateOf(FinanceChartTab.Cashflow) }
    // Holds the day last tapped in either chart. Both charts compare it by key, so it stays
    // highlighted after the lists are rebuilt.
    var selectedDay by remember { mutableStateOf<ManagerCashflowDay?>(null) }
    // Taken from the device clock once and remembered, so it does not advance while the panel
    // stays composed.
    val today = remember { java.time.LocalDate.now().toKotlinLocalDate() }
    var startInput by remember { mutableStateOf(formatFinancialDateInput(today)) }
    // The default period runs from today to three months later, written in the same text format
    // the fields use.
    var endInput by remember { mutableStateOf(formatFinancialDateInput(today.plus(DatePeriod(months = 3)))) }
    // null means no date dialog is open, true means the start is being picked, and false means the
    // end.
    var pickingStart by remember { mutableStateOf<Boolean?>(null) }
    // Written by CutoffKeyCollector from the collecting coroutine and read below. An empty value
    // means no first visible day is known yet.
    val cutoffKey = remember { mutableStateOf("") }
    // Keyed on the repository, so the load runs once per repository. A failure without a message
    // falls back to a fixed text.
    LaunchedEffect(repository) {
        runCatching { repository.load() }.onSuccess { snapshot = it }.onFailure { error = it.message ?: "Не удалось загрузить финансовую аналитику" }
    }
    // Recomputed only when the snapshot or the currency changes, not on every recomposition.
    val days = remember(snapshot, currency) { snapshot?.let { managerCashflowDays(it, currency) }.orEmpty() }
    // The largest day total scales both the bars and the calendar tints. It is 0.0 with no days,
    // which both item composables treat as having nothing to scale.
    val maxAmount = days.maxOfOrNull { it.amount } ?: 0.0
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        error?.let { Text(it, color = Color(0xFFD84343)) }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            managerDisplayCurrencies.forEach { entry -> FilterChip(entry == currency, onClick = { currency = entry }, label = { Text(entry.code) }) }
        }
        snapshot?.let { Text("Курсы ${it.rates.source} на ${it.rates.date}", color = textColor.copy(alpha = 0.6f), fontSize = 11.sp) }
        // This total covers every forecast day, whichever tab or period is selected.
        if (snapshot != null) Text("Ожидается: ${formatFinancialMoney(days.sumOf { it.amount }, currency)}", color = textColor, fontWeight = FontWeight.Bold)
        // The tab index comes from the enum ordinal, so the order of FinanceChartTab.entries sets
        // the order of the tabs.
        TabRow(selectedTabIndex = chartTab.ordinal, containerColor = palette.background, contentColor = textColor) {
            FinanceChartTab.entries.forEach { entry -> Tab(selected = entry == chartTab, onClick = { chartTab = entry }, text = { Text(entry.label) }) }
        }
        when (chartTab) {
            FinanceChartTab.Cashflow -> {
                val listState = rememberLazyListState()
                // Restarted whenever days changes, so the collector always indexes into the
                // current list. snapshotFlow emits the first visible index each time it changes.
                LaunchedEffect(days) { snapshotFlow { listState.firstVisibleItemIndex }.collect(CutoffKeyCollector(days, cutoffKey)) }
                if (cutoffKey.value.isNotEmpty()) Text("С ${cutoffKey.value}", color = textColor.copy(alpha = 0.6f), fontSize = 11.sp)
                // The 30-day bound is inclusive. With today T, a day at T+30 is lime and a day at
                // T+31 is cyan.
                val content = DenseTimelineItemContent(days, currency, maxAmount, today, today.plus(DatePeriod(days = 30)), selectedDay, palette, textColor) { selectedDay = it }
                LazyRow(state = listState, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(days.size, key = { days[it].key }) { content(this, it) }
                }
            }
            FinanceChartTab.Period -> {
                // Either parse can give null while a field holds incomplete text. calendarDays
                // then falls back to the payment dates for that bound.
                val start = parseFinancialDateInput(startInput)
                val end = parseFinancialDateInput(endInput)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Every keystroke passes through maskFinancialDateInput before it is stored.
                    OutlinedTextField(startInput, { startInput = maskFinancialDateInput(it) }, label = { Text("С") }, singleLine = true, modifier = Modifier.weight(1f))
                    OutlinedTextField(endInput, { endInput = maskFinancialDateInput(it) }, label = { Text("По") }, singleLine = true, modifier = Modifier.weight(1f))
                }
                Row {
                    TextButton(onClick = { pickingStart = true }) { Text("Начало…", color = palette.tapBorder) }
                    TextButton(onClick = { pickingStart = false }) { Text("Конец…", color = palette.tapBorder) }
                }
                // The sum appears only when both bounds parse, and both bounds count as inclusive.
                if (start != null && end != null) {
                    val inRange = days.filter { it.date >= start && it.date <= end }
                    Text("За период: ${formatFinancialMoney(inRange.sumOf { it.amount }, currency)}", color = textColor, fontWeight = FontWeight.Bold)
                }
                // Unlike the dense chart, the calendar holds every day of the covered months,
                // including days without payments.
                val calendar = calendarDays(start, end, days)
                val content = CalendarTimelineItemContent(calendar, start, end, currency, maxAmount, selectedDay, palette, textColor) { selectedDay = it }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                    items(calendar.size, key = { calendar[it].key }) { content(this, it) }
                }
            }
        }
        // Lists the tapped day's total and each payment in it, shown under whichever chart is
        // open.
        selectedDay?.let { day ->
            Text("${formatFinancialDateInput(day.date)}: ${formatFinancialMoney(day.amount, currency)}", color = textColor, fontWeight = FontWeight.Bold)
            day.payments.forEach { payment ->
                Text("Сделка №${payment.deal.leadNumber} · ${payment.deal.contractorName} · ${formatFinancialMoney(payment.amount, currency)}", color = textColor, fontSize = 12.sp)
            }
        }
    }
    // Composed outside the Column, so the dialog floats above the panel. Its picker state is
    // remembered inside this block, so it starts fresh each time the dialog opens.
    pickingStart?.let { forStart ->
        val pickerState = rememberDatePickerState()
        DatePickerDialog(
            onDismissRequest = { pickingStart = null },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { millis ->
                        val date = java.time.Instant.ofEpochMilli(millis).atZone(java.time.ZoneOffset.UTC).toLocalDate().toKotlinLocalDate()
                        // The picker's millis are converted at UTC, which gives back the calendar
                        // day that was picked no matter what zone the device is in.
                        if (forStart) startInput = formatFinancialDateInput(date) else endInput = formatFinancialDateInput(date)
                    }
                    pickingStart = null
                }, content = ComposableSingletonsManagerFinancialUi.selectButtonContent)
            },
            dismissButton = { TextButton(onClick = { pickingStart = null }, content = ComposableSingletonsManagerFinancialUi.cancelButtonContent) },
        ) { DatePicker(pickerState, title = ComposableSingletonsManagerFinancialUi.emptyDatePickerTitle) }
    }
}

/** Every day of the period (or of the payments' months), with the payments of those days. */
private fun calendarDays(start: LocalDate?, end: LocalDate?, days: List<ManagerCashflowDay>): List<ManagerCashflowDay> {
    // The first bound is the start date, or else the first payment day. With neither, the result
    // is empty. It is moved back to the first of its month, so a start on the 15th shows from the
    // 1st.
    val from = (start ?: days.firstOrNull()?.date ?: return emptyList()).toJavaLocalDate().withDayOfMonth(1)
    // The last bound is the end date, or else the last payment day, moved forward to the last day
    // of its month.
    val to = (end ?: days.last().date).toJavaLocalDate().let { it.withDayOfMonth(it.lengthOfMonth()) }
    // An end in an earlier month than the start, or more than two years after the first of the
    // start month, gives an empty calendar instead of a very long row.
    if (to.isBefore(from) || from.plusYears(2).isBefore(to)) return emptyList()
    val byDate = days.associateBy { it.date }
    // The sequence walks one day at a time up to and including the last bound. Days without
    // payments become zero-amount entries with an empty payment list, which calendar cells render
    // as not selectable.
    return generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.map { it.toKotlinLocalDate() }
        .map { date -> byDate[date] ?: ManagerCashflowDay(date.toString(), date, 0.0, emptyList()) }.toList()
}

/**
 * Draws one bar column: the compact amount on top, a bar rising from the bottom of a 140 dp box,
 * and the day label, which is highlighted when selected.
 */
@Composable
internal fun ManagerDenseCashflowBar(
    day: ManagerCashflowDay,
    currency: ManagerDisplayCurrency,
    maxAmount: Double,
    barColor: Color,
    selected: Boolean,
    palette: ThemePalette,
    textColor: Color,
    onClick: () -> Unit,
) {
    Column(Modifier.width(64.dp).clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(formatFinancialMoney(day.amount, currency, compact = true), color = textColor, fontSize = 9.sp)
        Box(Modifier.height(140.dp), contentAlignment = Alignment.BottomCenter) {
            // The bar height is the day's share of the largest total, clamped to at least 4% so
            // tiny days still show a stub. With a max of 1000, 500 gives 70 dp and 20 gives 0.02,
            // raised to 0.04, which is 5.6 dp.
            val share = if (maxAmount > 0) (day.amount / maxAmount).toFloat().coerceIn(0.04f, 1f) else 0.04f
            Box(Modifier.width(28.dp).height((140 * share).dp).background(barColor, RoundedCornerShape(6.dp)))
        }
        // The label keeps the first five characters of the day's field-format date.
        Text(formatFinancialDateInput(day.date).take(5), color = if (selected) palette.tapBorder else textColor, fontSize = 10.sp, fontWeight = if (selected) FontWeight.Black else FontWeight.Normal)
    }
}

/**
 * Draws one calendar cell: its day number and compact amount, tinted by how large that day's total
 * is, and clickable only when onSelect is given.
 */
@Composable
internal fun ManagerCalendarDay(
    day: ManagerCashflowDay,
    currency: ManagerDisplayCurrency,
    maxAmount: Double,
    itemInRange: Boolean,
    itemSelected: Boolean,
    palette: ThemePalette,
    textColor: Color,
    onSelect: (() -> Unit)?,
) {
    // The share is not clamped here, and days with no amount skip the tint entirely.
    val share = if (maxAmount > 0) (day.amount / maxAmount).toFloat() else 0f
    Surface(
        Modifier.width(40.dp).height(44.dp).then(if (onSelect != null) Modifier.clickable(onClick = onSelect) else Modifier),
        shape = RoundedCornerShape(6.dp),
        color = if (day.amount > 0) palette.tapBorder.copy(alpha = 0.2f + 0.6f * share) else textColor.copy(alpha = if (itemInRange) 0.08f else 0.02f),
        border = if (itemSelected) BorderStroke(2.dp, palette.roomsHeader) else null,
    ) {
        Column(Modifier.padding(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Paid cells choose black or white text by the luminance of tapBorder.
            val content = if (day.amount > 0) contrastingContentColor(palette.tapBorder) else textColor
            Text("${day.date.day}", color = content.copy(alpha = if (itemInRange) 1f else 0.45f), fontSize = 10.sp)
            // Keeps only the part of the compact amount before its first space, or the whole
            // string when it has no space.
            if (day.amount > 0) Text(formatFinancialMoney(day.amount, currency, compact = true).substringBefore(' '), color = content, fontSize = 8.sp)
        }
    }
}

/**
 * Carries everything one dense-timeline item needs, so the LazyRow items lambda reduces to
 * content(this, index). A new instance is built on each recomposition of the panel.
 */
private class DenseTimelineItemContent(
    private val items: List<ManagerCashflowDay>,
    private val currency: ManagerDisplayCurrency,
    private val maxAmount: Double,
    private val today: LocalDate,
    private val inThirtyDays: LocalDate,
    private val selectedDay: ManagerCashflowDay?,
    private val palette: ThemePalette,
    private val textColor: Color,
    private val onDaySelected: (ManagerCashflowDay) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val day = items[index]
        // Past days are coral. Today through inThirtyDays, inclusive, is lime. Later days are
        // cyan.
        val barColor = when {
            day.date < today -> ForecastCoral
            day.date <= inThirtyDays -> ForecastLime
            else -> ForecastCyan
        }
        // Unlike calendar cells, every bar is clickable, even for days without payments. Selection
        // is matched by key.
        ManagerDenseCashflowBar(
            day = day,
            currency = currency,
            maxAmount = maxAmount,
            barColor = barColor,
            selected = day.key == selectedDay?.key,
            palette = palette,
            textColor = textColor,
            onClick = { onDaySelected(day) }
        )
    }
}

/**
 * The calendar counterpart of DenseTimelineItemContent. Its start and end may be null while the
 * inputs do not parse.
 */
private class CalendarTimelineItemContent(
    private val items: List<ManagerCashflowDay>,
    private val startDate: LocalDate?,
    private val endDate: LocalDate?,
    private val currency: ManagerDisplayCurrency,
    private val maxAmount: Double,
    private val selectedDay: ManagerCashflowDay?,
    private val palette: ThemePalette,
    private val textColor: Color,
    private val onDaySelected: (ManagerCashflowDay) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val day = items[index]
        // Both bounds must be set for any day to count as in range; both ends are inclusive.
        val inRange = startDate != null && endDate != null && day.date >= startDate && day.date <= endDate
        // Selection is matched by key, not by instance, so a rebuilt day with the same key stays
        // selected. A null selectedDay selects nothing.
        ManagerCalendarDay(
            day = day,
            currency = currency,
            maxAmount = maxAmount,
            itemInRange = inRange,
            itemSelected = day.key == selectedDay?.key,
            palette = palette,
            textColor = textColor,
            // Days without payments are not selectable
            onSelect = day.payments.takeIf { it.isNotEmpty() }?.let { { onDaySelected(day) } }
        )
    }
}

// Stores the key of the day at each emitted index, ignoring indices outside the list
private class CutoffKeyCollector(
    private val days: List<ManagerCashflowDay>,
    private val cutoffKey: MutableState<String>
) : FlowCollector<Int?> {
    /**
     * Writing cutoffKey recomposes the "С …" label above the bars.
     */
    override suspend fun emit(value: Int?) {
        // A null or out-of-range index keeps the previous key. For example, index 5 with 3 days
        // changes nothing.
        if (value != null && value in days.indices) {
            cutoffKey.value = days[value].key
        }
    }
}
