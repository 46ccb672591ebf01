/*
 * Defines the deal pricing calculator's button contents once, as top-level composable lambdas.
 * Each has a RowScope receiver, so it can only run inside a row-based content slot.
 */
package com.norvitra.rmk.employee.deals.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The icon has a null description because the label beside it ("Копировать сумму", copy sum) names
 * the action; the 7 dp start padding separates the two.
 */
internal val copySumButton: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.ContentCopy,
        null,
        Modifier.size(17.dp),
    )
    Text(
        "Копировать сумму",
        Modifier.padding(start = 7.dp),
    )
}

/**
 * A label with no icon, in the heaviest font weight.
 */
internal val saveCalculationButton: @Composable RowScope.() -> Unit = {
    Text("Сохранить расчёт", fontWeight = FontWeight.Black)
}
