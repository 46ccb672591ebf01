/*
 * Holds fixed Compose UI fragments as lambda values, so each access returns the same instance
 * rather than a new lambda per recomposition. None takes parameters or reads state, so each
 * renders identical content wherever it is placed. The receiver type limits where a value can be
 * invoked: LazyItemScope only inside lazy list item content, RowScope only inside row-scoped
 * slots, and the plain ones in any composable slot.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared static content lambdas used by the employee directory screens.
internal object ComposableSingletonsEmployeeDirectoryUi {
    /**
     * Emits a fixed 16 dp vertical gap between lazy list items.
     */
    internal val itemSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier.height(16.dp),
        )
    }

    internal val memberSearchPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Начните вводить имя",
        )
    }

    internal val groupNameLabel: @Composable () -> Unit = {
        Text(
            text = "Название корп. чата Альфа",
        )
    }

    internal val groupNamePlaceholder: @Composable () -> Unit = {
        Text(
            text = "Например Болталка менеджеров",
        )
    }

    internal val groupDescriptionLabel: @Composable () -> Unit = {
        Text(
            text = "Описание группового чата",
        )
    }

    internal val groupDescriptionPlaceholder: @Composable () -> Unit = {
        Text(
            text = "О чём этот корпоративный чат",
        )
    }

    internal val employeeSearchPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Имя, телефон или отдел",
        )
    }

    internal val contractorSearchPlaceholder: @Composable () -> Unit = {
        Text(
            text = "ИНН, компания или менеджер",
        )
    }

    /**
     * The RowScope receiver goes unused in the body; it only makes this lambda fit a row-scoped
     * content slot.
     */
    internal val resetButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Сбросить",
            fontWeight = FontWeight.Black,
        )
    }

    /**
     * The null contentDescription marks the icon as decorative, so accessibility services announce
     * only the text; the 18 dp icon and 7 dp spacer come before the label in row order.
     */
    internal val searchButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(
                size = 18.dp,
            ),
        )
        Spacer(
            modifier = Modifier.width(7.dp),
        )
        Text(
            text = "Найти",
            fontWeight = FontWeight.Black,
        )
    }
}
