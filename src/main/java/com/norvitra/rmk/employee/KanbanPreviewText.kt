package com.norvitra.rmk.employee

/**
 * Private to this file; a data class, so equality compares all three strings.
 */
private data class KanbanPreviewText(
    val number: String,
    val title: String,
    val subtitle: String,
)
