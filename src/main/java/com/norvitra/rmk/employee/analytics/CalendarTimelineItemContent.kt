package com.norvitra.rmk.employee.analytics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.norvitra.rmk.employee.ThemePalette
import kotlinx.datetime.LocalDate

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
