/*
 * Describes a colour scheme by a name, three base colours and a text-darkness flag. Extension
 * properties derive the other UI colours from it. Some are translucent copies of tapBorder, while
 * others are opaque tints blended over background. A fixed 3 dp card elevation sits alongside.
 */
package com.norvitra.rmk.employee

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.dp

data class ThemePalette(
    val name: String,
    val background: Color,
    val roomsHeader: Color,
    val tapBorder: Color,
    val darkText: Boolean,
)

/** Card surfaces, their text and the tap accents, derived from the palette's own colours. */
val ThemePalette.card: Color get() = roomsHeader.copy(alpha = 0.06f).compositeOver(background)
val ThemePalette.cardBorder: Color get() = tapBorder.copy(alpha = 0.3f)
/**
 * The text colour comes from schemeTextColor, so cardMuted is always a 60% alpha copy of whatever
 * that returns.
 */
val ThemePalette.cardText: Color get() = schemeTextColor(this)
val ThemePalette.cardMuted: Color get() = cardText.copy(alpha = 0.6f)
/**
 * Blending over background keeps this fill opaque, unlike cardBorder, border and inputBorder,
 * which stay translucent.
 */
val ThemePalette.tapBg: Color get() = tapBorder.copy(alpha = 0.18f).compositeOver(background)
val ThemePalette.tapText: Color get() = tapBorder
val ThemePalette.border: Color get() = tapBorder.copy(alpha = 0.35f)
val ThemePalette.inputBorder: Color get() = tapBorder.copy(alpha = 0.6f)

object ThemeShadows {
    val card = 3.dp
}
