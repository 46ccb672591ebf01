package com.norvitra.rmk.employee

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * LazyItemScope receiver lets these be passed directly as item content in a lazy list. 18 dp
 * separates larger blocks and 8 dp smaller ones.
 */
val LargeSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(18.dp))
}
val SmallSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
}
/**
 * The icon has no content description, so accessibility services read only the text label.
 */
val TemplateButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Edit, null, Modifier.size(16.dp))
    Text("Шаблон", Modifier.padding(start = 4.dp), fontSize = 9.sp)
}
// Slot content that renders nothing.
val EmptyContent: @Composable  () -> Unit = {
}
/**
 * The icon keeps its default 24 dp size, larger than the template icon.
 */
val AddStageButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Add, null)
    Text("Добавить этап", Modifier.padding(start = 7.dp), fontWeight = FontWeight.Black)
}
val CancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}
val ReadyButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Готово", fontWeight = FontWeight.Black)
}
