package com.norvitra.rmk.employee

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared button and placeholder labels used by the organizer screen.
object `ComposableSingletons$OrganizerScreenKt` {

    /**
     * The RowScope receiver lets this fill a Row-based content slot such as a button's; the red
     * colour marks the destructive action.
     */
    internal val `lambda$-1338377463`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Удалить",
            color = organizerDeleteRed,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * The sticky-note ink at 48% alpha makes the hint read lighter than typed text.
     */
    internal val `lambda$321926543`: @Composable () -> Unit = {
        Text(
            text = "Начните писать…",
            color = organizerStickyInk.copy(alpha = 0.48f),
        )
    }

    internal val `lambda$2023464022`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Готово",
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Has no RowScope receiver, so it only fits plain composable slots.
     */
    internal val `lambda$868187913`: @Composable () -> Unit = {
        Text(text = "Что нужно сделать")
    }

    internal val `lambda$-513053812`: @Composable RowScope.() -> Unit = {
        Text(text = "Создать")
    }

    internal val `lambda$-406996020`: @Composable RowScope.() -> Unit = {
        Text(text = "Сохранить изменения")
    }
}
