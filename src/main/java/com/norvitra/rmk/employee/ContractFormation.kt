package com.norvitra.rmk.employee

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * It has no RowScope receiver, so it fits plain slots such as a text field label.
 */
val addressLabel: @Composable () -> Unit = {
    Text("Адрес поставки")
}
val okButtonLabel: @Composable RowScope.() -> Unit = {
    Text("ОК", fontWeight = FontWeight.Black)
}
