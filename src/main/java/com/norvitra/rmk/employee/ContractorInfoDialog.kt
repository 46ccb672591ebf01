/*
 * Holds a lazy-list item slot that adds a 22 dp vertical gap, passed as item content.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

val spacer22Item: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(22.dp))
}
