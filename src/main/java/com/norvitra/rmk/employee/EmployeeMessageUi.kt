package com.norvitra.rmk.employee

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Handles one press on the split button: the diagonal x + y < size separates the emoji
// half (0) from the attach half (1). The pressed half is shown while the pointer is down,
// and the action of the half where the pointer is released runs unless the press is cancelled.
internal suspend fun AwaitPointerEventScope.handlePress(
    pressedSide: MutableState<Int?>,
    sizePx: MutableFloatState,
    onEmoji: () -> Unit, onAttach: () -> Unit
) {
    val down = awaitFirstDown()
    // With sizePx 100, a down at (30, 40) sums to 70, so the emoji half is highlighted.
    pressedSide.value = if (down.position.x + down.position.y < sizePx.floatValue) 0 else 1
    val up = waitForUpOrCancellation()
    // Cleared before the result is checked, so the highlight ends on cancellation as well as on
    // release.
    pressedSide.value = null
    if (up != null) if (up.position.x + up.position.y < sizePx.floatValue) onEmoji() else onAttach()
}
