package com.norvitra.rmk.employee

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

private class GroupChatsDrawerDragHandler(
    private val dragX: MutableFloatState,
    private val onClose: () -> Unit,
) {
    /**
     * Offset restarts at 0 per drag and resets at the end either way; ending more than 70 px left
     * closes. Changes are consumed.
     */
    suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragStart = { dragX.value = 0f },
            onDragEnd = {
                if (dragX.value < -70f) onClose()
                dragX.value = 0f
            },
            onHorizontalDrag = { change, amount ->
                dragX.value += amount
                change.consume()
            },
        )
    }
}
