package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

private suspend fun ensureToolsTabSelected(
    overlay: TopOverlay,
    availableRoleTabs: List<RoleToolTab>,
    roleToolTab: MutableState<RoleToolTab>,
) {
    // Runs only while the Tools overlay is shown. A tab that is no longer offered falls back to
    // Kanban.
    if (overlay == TopOverlay.Tools && roleToolTab.value !in availableRoleTabs) {
        roleToolTab.value = RoleToolTab.Kanban
    }
}
