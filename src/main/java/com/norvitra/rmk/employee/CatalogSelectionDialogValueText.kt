package com.norvitra.rmk.employee

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.Pair

private class CatalogSelectionDialogValueText(
    private val value: Pair<String, String>,
    private val selected: Boolean,
    private val textColor: Color,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // This shows the pair's second element. Selection is marked only by weight, Black versus
        // Medium; color, size and padding stay the same.
        Text(
            text = value.second,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 11.dp),
            color = textColor,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Black else FontWeight.Medium,
        )
    }
}
