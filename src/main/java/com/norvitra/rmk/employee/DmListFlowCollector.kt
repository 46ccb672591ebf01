package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class DmListFlowCollector(
    private val dmListAtTop: MutableState<Boolean>,
    private val panelMode: MutableIntState,
    private val hasUnseenNewDm: MutableState<Boolean>
) : FlowCollector<Boolean> {
    /**
     * Records whether the list is at the top; leaving the top never changes hasUnseenNewDm.
     */
    override suspend fun emit(value: Boolean) {
        dmListAtTop.value = value
        if (value) {
            // The flag stays set while panelMode is 2.
            if (panelMode.intValue != 2) hasUnseenNewDm.value = false
        }
    }
}
