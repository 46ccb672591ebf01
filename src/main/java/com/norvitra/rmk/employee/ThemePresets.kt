package com.norvitra.rmk.employee

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * Index 0 is the dark preset, index 1 the default light one; ThemeStore relies on both positions.
 */
internal val themePresets: List<ThemePalette> = listOf(
    ThemePalette(
        name = "Тёмная 1",
        background = Color(0xFF1C1F24),
        roomsHeader = Color(0xFF2C323B),
        tapBorder = Color(0xFF4F8FD6),
        darkText = false,
    ),
    ThemePalette(
        name = "Светлая 4",
        background = Color(0xFFF4EEE4),
        roomsHeader = Color(0xFF6B4E2E),
        tapBorder = Color(0xFFB5702A),
        darkText = true,
    ),
)

fun schemeTextColor(palette: ThemePalette): Color =
    if (palette.darkText) Color(0xFF1B1B1B) else Color(0xFFF2F2F2)

/**
 * Black or white, whichever reads better on the given color.
 */
fun contrastingContentColor(color: Color): Color =
    if (color.luminance() > 0.5f) Color.Black else Color.White
