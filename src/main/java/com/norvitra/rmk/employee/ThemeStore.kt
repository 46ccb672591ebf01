/*
 * Stores a ThemePalette as five string entries in a key-value store and rebuilds it on load. save
 * writes each colour as the Long form of its packed value. load parses those entries back and
 * replaces the result with a preset when the colours or the name match one.
 */
package com.norvitra.rmk.employee

import androidx.compose.ui.graphics.Color

internal class ThemeStore(private val store: KeyValueStore) {
    fun load(): ThemePalette {
        // A missing or unparsable background returns themePresets[1] at once, and no other key is
        // read.
        val bg = store.getString("theme.background")?.toLongOrNull() ?: return themePresets[1]
        val name = store.getString("theme.name") ?: "Своя схема"
        // Missing or unparsable fields fall back to the default preset's values
        val loaded = ThemePalette(
            name = name,
            background = Color(bg.toULong()),
            roomsHeader = Color((store.getString("theme.header")?.toLongOrNull() ?: themePresets[1].roomsHeader.value.toLong()).toULong()),
            tapBorder = Color((store.getString("theme.border")?.toLongOrNull() ?: themePresets[1].tapBorder.value.toLong()).toULong()),
            darkText = store.getString("theme.dark_text")?.toBooleanStrictOrNull() ?: themePresets[1].darkText,
        )
        // The name is ignored when matching by colours and darkText. If no preset matches, the
        // names "Тёмная 1" and "Светлая 4" select presets 0 and 1, and any other name keeps the
        // loaded palette.
        return themePresets.firstOrNull {
            it.background == loaded.background &&
                it.roomsHeader == loaded.roomsHeader &&
                it.tapBorder == loaded.tapBorder &&
                it.darkText == loaded.darkText
        } ?: when (loaded.name) {
            "Тёмная 1" -> themePresets[0]
            "Светлая 4" -> themePresets[1]
            else -> loaded
        }
    }

    fun save(theme: ThemePalette) {
        store.putString("theme.name", theme.name)
        // Color.value is a ULong. toLong keeps its bits, so a value with the top bit set is stored
        // as a negative number, and load's toULong restores it exactly.
        store.putString("theme.background", theme.background.value.toLong().toString())
        store.putString("theme.header", theme.roomsHeader.value.toLong().toString())
        store.putString("theme.border", theme.tapBorder.value.toLong().toString())
        store.putString("theme.dark_text", theme.darkText.toString())
    }
}
