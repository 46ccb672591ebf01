/*
 * Runs one press-and-hold gesture inside a pointer input scope, driving a shared pressed flag and
 * the start and end callbacks.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Press-and-hold: start on first down, always end on release, cancellation or failure.
private suspend fun AwaitPointerEventScope.detectMicPress(
    onPressStart: () -> Unit,
    onPressEnd: () -> Unit,
    pressed: MutableState<Boolean>
) {
    // With requireUnconsumed = false, a down already consumed by another handler still starts the
    // press.
    awaitFirstDown(requireUnconsumed = false)
    // The wait for the down stays outside try, so onPressEnd never runs without a start.
    try {
        pressed.value = true
        onPressStart()
        waitForUpOrCancellation()
    } finally {
        pressed.value = false
        onPressEnd()
    }
}
