/*
 * Supplies fixed composable lambdas for the contractors screen: a one-line search placeholder, a
 * compact badge label, a centered edit icon and a bold retry label. Each is a val on an object, so
 * reading a field returns the same lambda instance every time. The retry lambda has a RowScope
 * receiver, so it fits only slots that expect RowScope content. None takes parameters or holds
 * state, so no call order applies.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shared composable lambdas used by the contractors screen. */
internal object ComposableSingletonsContractors {

    // Placeholder for the contractor search field
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Поиск по ИНН или названию",
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    // Badge marking a new contractor
    internal val newContractorBadge: @Composable () -> Unit = {
        Text(
            text = "Новый контрагент",
            modifier = Modifier.padding(
                horizontal = 8.dp,
                vertical = 5.dp
            ),
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 12.sp
        )
    }

    // Edit icon for a contractor
    internal val editContractorIcon: @Composable () -> Unit = {
        Box(
            contentAlignment = Alignment.Center
        ) {
            // The Box has no size modifier, so it wraps this 23 dp icon, and its centering only
            // shows when the parent imposes a larger minimum size. The content description lets
            // accessibility services announce the icon.
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = "Редактировать контрагента",
                modifier = Modifier.size(23.dp)
            )
        }
    }

    // Retry button label
    internal val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Повторить",
            fontWeight = FontWeight.Bold
        )
    }
}
