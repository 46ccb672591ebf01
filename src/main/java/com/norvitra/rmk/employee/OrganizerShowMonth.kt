package com.norvitra.rmk.employee

/**
 * currentMonth goes straight to organizerMonthRect, so it uses 1..12.
 */
private suspend fun showMonth(
    canvasState: OrganizerCanvasState,
    currentMonth: Int,
    metrics: OrganizerCanvasMetrics,
) {
    animateCanvasTo(
        canvasState = canvasState,
        targetRect = organizerMonthRect(currentMonth, metrics),
        targetScale = metrics.monthScale,
        metrics = metrics,
    )
}
