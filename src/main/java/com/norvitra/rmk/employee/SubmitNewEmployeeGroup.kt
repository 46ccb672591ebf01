/*
 * Creates a group from the current name, description and selected member ids, then routes the
 * outcome. A returned preview goes to onCreated, while any thrown error becomes a message in
 * createGroupError and resets creatingGroup.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.submitNewEmployeeGroup(
    repository: EmployeeChatRepository,
    newGroupName: MutableState<String>,
    newGroupDescription: MutableState<String>,
    selectedGroupMembers: MutableState<Set<String>>,
    createGroupError: MutableState<String>,
    creatingGroup: MutableState<Boolean>,
    onCreated: (EmployeeGroupRoomPreview) -> Unit,
) {
    runCatching {
        repository.createGroup(
            name = newGroupName.value,
            topic = newGroupDescription.value,
            avatarMxc = null,
            memberAccountIds = selectedGroupMembers.value.toList(),
        )
    }.onSuccess(onCreated)
        // The creating flag is only cleared here; on success the caller handles the result.
        .onFailure {
            createGroupError.value = it.message ?: "Не удалось создать группу"
            creatingGroup.value = false
        }
}
