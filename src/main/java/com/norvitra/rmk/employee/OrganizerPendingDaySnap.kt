package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.datetime.LocalDate

private suspend fun snapToPendingDay(
    canvasState: OrganizerCanvasState,
    metrics: OrganizerCanvasMetrics,
    pendingDayFocus: MutableState<LocalDate?>,
    canvasYear: MutableIntState,
    snappingDate: MutableState<LocalDate?>,
    snappedDate: MutableState<LocalDate?>,
    snapPulseAlpha: MutableFloatState,
) {
    // Returns silently without a pending focus or when the focus is in another year than the
    // canvas.
    val focus = pendingDayFocus.value ?: return
    if (focus.year != canvasYear.intValue) return
    // Marks the day as snapping and clears the previous snapped day before the camera moves.
    snappingDate.value = focus
    snappedDate.value = null
    snapPulseAlpha.floatValue = 1f
    animateCanvasTo(
        canvasState = canvasState,
        targetRect = organizerDayRect(
            year = canvasYear.intValue,
            date = focus,
            month = focus.month.ordinal + 1,
            metrics = metrics,
        ),
        targetScale = metrics.maximumScale,
        metrics = metrics,
    )
    // Blink the snapped day twice before marking it as snapped.
    repeat(2) {
        snapPulseAlpha.floatValue = 0.14f
        delay(105)
        snapPulseAlpha.floatValue = 1f
        delay(105)
    }
    // The day counts as snapped only after the move and both blinks finish.
    snappingDate.value = null
    snappedDate.value = focus
}
