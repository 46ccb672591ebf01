/*
 * Holds ready-made composable lambdas that draw chat UI pieces: two Material icons and a fixed
 * vertical gap for lazy lists. They are stored as properties of a singleton object, so callers
 * reuse the same lambda instances rather than building new ones each time. The lambdas share no
 * state and need no call order.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * As a Kotlin object, each property is built once on first access and then reused.
 */
public object ComposableSingletonsEmployeeChat {
    // Icon for changing the deal status
    internal val changeDealStatusIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Schedule,
            contentDescription = "Изменить статус сделки",
            modifier = Modifier.size(24.dp),
            tint = Color(0xFFE65353),
        )
    }

    /**
     * The LazyItemScope receiver means this lambda can only run as the content of a lazy list
     * item. It adds an 8 dp vertical gap and sets no width.
     */
    internal val itemSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier.height(8.dp)
        )
    }

    // Icon for scrolling down to new messages
    internal val scrollToNewMessagesIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.KeyboardArrowDown,
            contentDescription = "К новым сообщениям",
        )
    }
}
