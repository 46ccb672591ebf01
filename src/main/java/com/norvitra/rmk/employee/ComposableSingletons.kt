/*
 * Holds ready-made composable lambdas for button contents, labels, a warning icon and a search
 * placeholder, each created once as a property of a singleton object. The RowScope receivers let
 * the button bodies go into row-based slots. None of the lambdas reads state, so each one always
 * draws the same output.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Stateless composable pieces shared by the employee case preview screen. */
object ComposableSingletons {
    /**
     * Each lambda is built once in this object, so passing it keeps the same instance across
     * recompositions instead of allocating a new one.
     */
    internal val itemSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(18.dp))
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services read only
     * the text beside it.
     */
    internal val returnButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(17.dp))
        Spacer(Modifier.width(5.dp))
        Text(text = "Вернуть", fontSize = 10.sp, fontWeight = FontWeight.Black)
    }

    /**
     * Uses the same icon, 5 dp spacer and 10 sp black-weight label as the return button; only the
     * icon and wording differ.
     */
    internal val reasonButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Description, contentDescription = null, modifier = Modifier.size(17.dp))
        Spacer(Modifier.width(5.dp))
        Text(text = "Причина", fontSize = 10.sp, fontWeight = FontWeight.Black)
    }

    /**
     * No fontSize is set, so the text takes its size from the surrounding text style.
     */
    internal val okButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "ОК", fontWeight = FontWeight.Black)
    }

    /**
     * The gap comes from start padding on the text rather than a Spacer, giving 9 dp after a 24 dp
     * icon.
     */
    internal val deferredDemandButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Schedule, contentDescription = null, modifier = Modifier.size(24.dp))
        Text(text = "Отложенный спрос", modifier = Modifier.padding(start = 9.dp), fontWeight = FontWeight.Black)
    }

    internal val dealFailedButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = null, modifier = Modifier.size(24.dp))
        Text(text = "Сделка не состоялась", modifier = Modifier.padding(start = 9.dp), fontWeight = FontWeight.Black)
    }

    /**
     * Has no receiver, so it fits slots typed as a plain () -> Unit, such as a text field label.
     */
    internal val reasonLabel: @Composable () -> Unit = {
        Text(text = "Причина")
    }

    internal val backButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Назад", fontWeight = FontWeight.Black)
    }

    /**
     * This is the only button content here with Bold rather than Black weight.
     */
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена", fontWeight = FontWeight.Bold)
    }

    internal val warningIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // Unlike the button icons, this icon has a content description, so accessibility
            // services announce it. The ARGB literal has alpha FF, so the tint is fully opaque.
            Icon(imageVector = Icons.Default.Warning, contentDescription = "Внимание", modifier = Modifier.size(36.dp), tint = Color(0xFFFF9F1A))
        }
    }

    /**
     * Unlike cancelButtonContent, this version adds a 20 dp close icon and uses Black weight.
     */
    internal val cancelWithIconButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        Text(text = "Отмена", fontWeight = FontWeight.Black)
    }

    /**
     * With maxLines = 1 and Ellipsis, a long placeholder is cut off with a trailing ellipsis
     * instead of wrapping.
     */
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(text = "Поиск по названию", fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}
