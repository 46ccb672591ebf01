package com.norvitra.rmk.employee

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
private fun OrganizerNoteItem(
    scope: LazyGridItemScope,
    index: Int,
    items: List<OrganizerNote>,
    onOpenNote: (OrganizerNote) -> Unit,
    onRequestDelete: (OrganizerNote) -> Unit,
) {
    val note = items[index]
    OrganizerNoteCard(
        note = note,
        onOpen = remember(onOpenNote, note) { { onOpenNote(note) } },
        onDelete = remember(onRequestDelete, note) { { onRequestDelete(note) } },
    )
}
