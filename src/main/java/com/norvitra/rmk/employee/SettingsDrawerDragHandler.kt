package com.norvitra.rmk.employee

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Sums one horizontal drag in dragX. Resetting it at drag start and drag end makes each gesture
 * count from zero, so earlier drags never add up.
 */
private class SettingsDrawerDragHandler(
    private val dragX: MutableFloatState,
    private val onClose: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragStart = { dragX.floatValue = 0f },
            onDragEnd = {
                // A drag of more than 70 px to the right closes the drawer
                if (dragX.floatValue > 70f) {
                    onClose()
                }
                dragX.floatValue = 0f
            },
        ) { change, dragAmount ->
            dragX.floatValue = dragX.floatValue + dragAmount
            // Consumed so other pointer handlers do not also act on this drag.
            change.consume()
        }
    }
}
