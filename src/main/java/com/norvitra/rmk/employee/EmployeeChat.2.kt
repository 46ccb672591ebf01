package com.norvitra.rmk.employee

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun callPhone(onCallPhone: (String) -> Unit, entry: EmployeeDirectoryEntry) {
    onCallPhone(entry.phone)
}

@Composable
private fun ManagerNameRow(
    palette: ThemePalette,
    accent: Color,
    assigningState: MutableState<Boolean>,
    selectedManagerState: MutableState<ContractorManagerOption?>
) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The spinner and its gap appear only while assigning.
        if (assigningState.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = palette.roomsHeader,
                strokeWidth = 2.dp
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text = selectedManagerState.value?.fullName ?: "Выберите менеджера",
            modifier = Modifier.weight(1f),
            color = accent,
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp
        )
    }
}

@Composable
private fun ColumnScope.ManagerMenuItems(
    managerOptionsState: MutableState<List<ContractorManagerOption>>,
    selectedManagerState: MutableState<ContractorManagerOption?>,
    pendingManagerState: MutableState<ContractorManagerOption?>,
    menuExpandedState: MutableState<Boolean>,
    searchTextState: MutableState<String?>,
    accent: Color
) {
    managerOptionsState.value.forEach { manager ->
        val selectClick = remember(selectedManagerState, manager, pendingManagerState, menuExpandedState, searchTextState) {
            {
                // Picking a manager commits it, drops any pending choice, closes the menu and
                // resets the search text to null, leaving no stale filter next time.
                selectedManagerState.value = manager
                pendingManagerState.value = null
                menuExpandedState.value = false
                searchTextState.value = null
            }
        }

        DropdownMenuItem(
            text = {
                Text(
                    text = manager.fullName,
                    color = accent,
                    fontWeight = FontWeight.Bold
                )
            },
            onClick = selectClick
        )
    }
}

@Composable
private fun RowScope.AssignButtonContent(
    palette: ThemePalette,
    preview: EmployeeClientCasePreview,
    submittingState: MutableState<Boolean>
) {
    // While submitting, the spinner replaces the label entirely.
    if (submittingState.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = palette.background,
            strokeWidth = 2.dp
        )
    } else {
        // The label depends on whether the case already has a manager.
        Text(
            text = if (preview.hasAssignedManager) {
                "Назначить другого менеджера"
            } else {
                "Назначить менеджера"
            },
            fontWeight = FontWeight.Black
        )
    }
}
