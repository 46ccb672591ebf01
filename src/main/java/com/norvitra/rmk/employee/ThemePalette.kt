package com.norvitra.rmk.employee

import androidx.compose.ui.graphics.Color

/**
 * Data-class equality compares all five fields, including name.
 */
data class ThemePalette(
    val name: String,
    val background: Color,
    val roomsHeader: Color,
    val tapBorder: Color,
    val darkText: Boolean,
)
