package com.norvitra.rmk.employee.analytics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.norvitra.rmk.employee.ThemePalette
import kotlinx.datetime.LocalDate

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
