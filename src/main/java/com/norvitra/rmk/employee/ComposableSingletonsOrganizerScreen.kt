/*
 * Fixed composable lambdas for button labels and text-field placeholders, held as object
 * properties so each one is created once when the object initializes and is not rebuilt on
 * recomposition.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared button and placeholder labels used by the organizer screen.
object ComposableSingletonsOrganizerScreen {

    /**
     * The RowScope receiver matches the content slot of Material3 buttons; the text is bold and
     * tinted organizerDeleteRed.
     */
    internal val deleteButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Удалить",
            color = organizerDeleteRed,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Placeholder uses organizerStickyInk at alpha 0.48, a faded copy of that ink.
     */
    internal val noteTextPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Начните писать…",
            color = organizerStickyInk.copy(alpha = 0.48f),
        )
    }

    internal val doneButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Готово",
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * No color is given, so the Text takes the current content color from its surroundings.
     */
    internal val taskTextPlaceholder: @Composable () -> Unit = {
        Text(text = "Что нужно сделать")
    }

    internal val createButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Создать")
    }

    internal val saveChangesButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Сохранить изменения")
    }
}
