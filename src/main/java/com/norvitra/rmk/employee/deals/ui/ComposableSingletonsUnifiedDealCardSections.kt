/*
 * Defines the deal card's button contents and delete icons once, as top-level composable lambdas.
 * The RowScope lambdas pair an icon, which has no description, with a text label. The two delete
 * icons take no receiver, because they appear without text. They therefore carry their own content
 * description, and both use the same tint.
 */
package com.norvitra.rmk.employee.deals.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * A search icon beside a bold label for adding an item from the catalog.
 */
internal val addFromCatalogButton: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.Search,
        null,
        Modifier.size(18.dp),
    )
    Text(
        "Добавить из каталога",
        Modifier.padding(start = 7.dp),
        fontWeight = FontWeight.Black,
    )
}

/**
 * The 19 dp icon and 8 dp gap are one step larger than the other buttons here.
 */
internal val calculatorButton: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.Calculate,
        null,
        Modifier.size(19.dp),
    )
    Text(
        "Калькулятор себестоимости",
        Modifier.padding(start = 8.dp),
        fontWeight = FontWeight.Black,
    )
}

/**
 * The content description is set because this icon stands alone, so accessibility services can
 * announce it as deleting a payment.
 */
internal val deletePaymentIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Close,
        "Удалить платёж",
        Modifier.size(17.dp),
        Color(0xFFE65353),
    )
}

/**
 * A plus icon and plain-weight label, sized like the copy-sum button.
 */
internal val addPaymentButton: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.Add,
        null,
        Modifier.size(17.dp),
    )
    Text(
        "Добавить платёж",
        Modifier.padding(start = 7.dp),
    )
}

/**
 * Matches deletePaymentIcon except for its description, which names deleting a receipt.
 */
internal val deleteReceiptIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Close,
        "Удалить поступление",
        Modifier.size(17.dp),
        Color(0xFFE65353),
    )
}

/**
 * Differs from addPaymentButton only in its label, which names an expected payment.
 */
internal val addExpectedPaymentButton: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.Add,
        null,
        Modifier.size(17.dp),
    )
    Text(
        "Добавить ожидаемый платёж",
        Modifier.padding(start = 7.dp),
    )
}
