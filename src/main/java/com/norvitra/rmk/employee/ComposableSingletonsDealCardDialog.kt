package com.norvitra.rmk.employee

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Shared composable lambdas used by the deal card dialog. */
internal object ComposableSingletonsDealCardDialog {

    // Cancel button content
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            modifier = Modifier.size(19.dp)
        )
        Text(
            text = "Отмена",
            modifier = Modifier.padding(
                start = 6.dp
            ),
            fontWeight = FontWeight.Black
        )
    }

    // Acknowledge button content
    internal val acknowledgeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Text(
            text = "Понятно",
            modifier = Modifier.padding(
                start = 8.dp
            ),
            fontWeight = FontWeight.Black
        )
    }

    // Placeholder for a value input field
    internal val valuePlaceholder: @Composable () -> Unit = {
        Text(text = "Введите значение")
    }
}
