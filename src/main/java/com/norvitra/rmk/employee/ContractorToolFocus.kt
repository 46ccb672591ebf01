/*
 * Switches the tools overlay to the Contractors tab when a contractor manager focus is requested.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

suspend fun focusContractorTool(
    overlay: TopOverlay,
    contractorManagerFocusId: String?,
    availableRoleTabs: List<RoleToolTab>,
    roleToolTab: MutableState<RoleToolTab>
) {
    // Any unmet condition leaves the current tab unchanged.
    if (overlay != TopOverlay.Tools || contractorManagerFocusId == null || RoleToolTab.Contractors !in availableRoleTabs) return
    roleToolTab.value = RoleToolTab.Contractors
}
