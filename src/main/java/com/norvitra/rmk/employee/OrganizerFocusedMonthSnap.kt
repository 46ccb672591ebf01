package com.norvitra.rmk.employee

import androidx.compose.runtime.State
import kotlinx.datetime.LocalDate

private suspend fun snapToFocusedMonth(
    canvasState: OrganizerCanvasState,
    metrics: OrganizerCanvasMetrics,
    focusedDate: State<LocalDate>,
) {
    // Ordinal + 1 gives month numbers 1..12, so March maps to 3.
    animateCanvasTo(
        canvasState = canvasState,
        targetRect = organizerMonthRect(focusedDate.value.month.ordinal + 1, metrics),
        targetScale = metrics.monthScale,
        metrics = metrics,
    )
}
