package com.norvitra.rmk.employee

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvitra.shared.messenger.ProcessedMatrixImage
import kotlinx.coroutines.launch

/**
 * The group chats on the left: the employee's groups (a group opens its chat, or its members and
 * profile), and a form for a new group. A drag of more than 70 px to the left closes it.
 */
@Composable
internal fun EmployeeGroupsDrawer(
    session: EmployeeSession,
    repository: EmployeeChatRepository,
    palette: ThemePalette,
    textColor: Color,
    onOpenChat: (EmployeeChatTarget) -> Unit,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val groups by repository.groupRooms.collectAsState()
    val employees by repository.employeeDirectory.collectAsState()
    val dragX = remember { mutableFloatStateOf(0f) }
    var creating by remember { mutableStateOf(false) }
    var membersOf by remember { mutableStateOf<EmployeeGroupRoomPreview?>(null) }
    var profileOf by remember { mutableStateOf<EmployeeGroupRoomPreview?>(null) }
    val newGroupName = remember { mutableStateOf("") }
    val newGroupDescription = remember { mutableStateOf("") }
    val selectedGroupMembers = remember { mutableStateOf(emptySet<String>()) }
    val createGroupError = remember { mutableStateOf("") }
    val creatingGroup = remember { mutableStateOf(false) }
    var memberQuery by remember { mutableStateOf("") }

    Box(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).clickable(onClick = onClose))
        Surface(
            modifier = Modifier.align(Alignment.CenterStart).fillMaxHeight().fillMaxWidth(0.9f)
                .pointerInput(Unit) { with(GroupChatsDrawerDragHandler(dragX, onClose)) { invoke() } },
            color = palette.background,
        ) {
            Column(Modifier.safeDrawingPadding().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Групповые чаты", color = textColor, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    TextButton(onClick = { creating = !creating }) { Text(if (creating) "К списку" else "Новая группа", color = palette.tapBorder) }
                }
                if (creating) {
                    OutlinedTextField(newGroupName.value, { newGroupName.value = it }, label = ComposableSingletonsEmployeeDirectoryUi.groupNameLabel, placeholder = ComposableSingletonsEmployeeDirectoryUi.groupNamePlaceholder, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(newGroupDescription.value, { newGroupDescription.value = it }, label = ComposableSingletonsEmployeeDirectoryUi.groupDescriptionLabel, placeholder = ComposableSingletonsEmployeeDirectoryUi.groupDescriptionPlaceholder, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(memberQuery, { memberQuery = it }, placeholder = ComposableSingletonsEmployeeDirectoryUi.memberSearchPlaceholder, singleLine = true, modifier = Modifier.fillMaxWidth())
                    val candidates = employees.filter { it.matrixUserId != session.userId && memberQuery.trim().lowercase() in it.fullName.lowercase() }
                    LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(candidates.size, key = { candidates[it].accountId }) { index ->
                            CreateGroupItem(index, candidates, palette, selectedGroupMembers, repository, textColor)
                        }
                    }
                    if (createGroupError.value.isNotEmpty()) Text(createGroupError.value, color = organizerDeleteRed, fontSize = 12.sp)
                    Button(
                        onClick = {
                            createGroupError.value = ""
                            creatingGroup.value = true
                            scope.launch {
                                submitNewEmployeeGroup(repository, newGroupName, newGroupDescription, selectedGroupMembers, createGroupError, creatingGroup) {
                                    creatingGroup.value = false
                                    newGroupName.value = ""
                                    newGroupDescription.value = ""
                                    selectedGroupMembers.value = emptySet()
                                    creating = false
                                }
                            }
                        },
                        enabled = !creatingGroup.value && newGroupName.value.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(containerColor = palette.tapBorder, contentColor = contrastingContentColor(palette.tapBorder)),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Создать группу") }
                } else {
                    val shown = groups
                    if (shown.isEmpty()) Text("Групп пока нет", color = textColor.copy(alpha = 0.6f))
                    val card = GroupChatRoomItemContent(shown, { onOpenChat(EmployeeChatTarget.Group(it)) }, palette, textColor, repository)
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(bottom = 12.dp)) {
                        items(shown.size, key = { shown[it].roomId }) { index ->
                            Column {
                                card(this@items, index)
                                Row {
                                    TextButton(onClick = { membersOf = shown[index] }) { Text("Участники", color = palette.tapBorder) }
                                    TextButton(onClick = { profileOf = shown[index] }) { Text("Профиль", color = palette.tapBorder) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    membersOf?.let { group ->
        EmployeeGroupMembersDialog(
            group = groups.firstOrNull { it.roomId == group.roomId } ?: group,
            employees = employees,
            session = session,
            repository = repository,
            palette = palette,
            textColor = textColor,
            onDismiss = { membersOf = null },
            onOpenDirect = {
                membersOf = null
                onOpenChat(EmployeeChatTarget.Direct(it, roomId = null))
            },
            onLeft = { membersOf = null },
        )
    }
    profileOf?.let { group -> EmployeeGroupProfileDialog(group, repository, palette, textColor) { profileOf = null } }
}

@Composable
internal fun GroupRoomCardContent(preview: EmployeeGroupRoomPreview, textColor: Color, repository: EmployeeChatRepository, palette: ThemePalette) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.size(44.dp).background(palette.roomsHeader, CircleShape), contentAlignment = Alignment.Center) {
            Text(employeeInitials(preview.name), color = contrastingContentColor(palette.roomsHeader), fontWeight = FontWeight.Bold)
        }
        Column(Modifier.weight(1f)) {
            Text(preview.name, color = textColor, fontWeight = FontWeight.Bold)
            if (preview.topic.isNotBlank()) Text(preview.topic, color = textColor.copy(alpha = 0.7f), fontSize = 12.sp, maxLines = 1)
            Text("Участников: ${preview.memberCount}", color = textColor.copy(alpha = 0.6f), fontSize = 11.sp)
        }
        if (preview.unreadCount > 0) UnreadCounterBadge(preview.unreadCount, palette)
    }
}

/** Adds the employee to the new group's members, or takes them out again. */
internal class EmployeeSelectionToggle(
    private val selected: Boolean,
    private val employee: EmployeeDirectoryEntry,
    private val selectedState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selectedState.value = if (selected) selectedState.value - employee.accountId else selectedState.value + employee.accountId
    }
}

@Composable
internal fun EmployeeGroupRowContent(entry: EmployeeDirectoryEntry, repository: EmployeeChatRepository, palette: ThemePalette, textColor: Color, selected: Boolean) {
    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(entry.fullName, color = textColor, fontWeight = FontWeight.Bold)
            entry.department?.let { Text(it.name, color = textColor.copy(alpha = 0.7f), fontSize = 12.sp) }
        }
        if (selected) Text("✓", color = palette.tapBorder, fontWeight = FontWeight.Black)
    }
}

@Composable
internal fun MemberRowContent(
    employee: EmployeeDirectoryEntry?,
    repository: EmployeeChatRepository,
    palette: ThemePalette,
    textColor: Color,
    color: Color,
    member: EmployeeGroupMember,
    removeTarget: MutableState<EmployeeGroupMember?>,
    session: EmployeeSession,
) {
    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).background(color, CircleShape))
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            Text(if (member.matrixUserId == session.userId) "${member.fullName} (вы)" else member.fullName, color = textColor, fontWeight = FontWeight.Bold)
            if (member.isCreator) Text("Создатель", color = textColor.copy(alpha = 0.6f), fontSize = 11.sp)
        }
        if (member.canRemove) TextButton(onClick = { removeTarget.value = member }) { Text("Исключить", color = organizerDeleteRed) }
    }
}

/**
 * The members of a group: a member opens the direct chat; the creator removes members; anyone adds
 * colleagues (when the group allows it) and may leave.
 */
@Composable
internal fun EmployeeGroupMembersDialog(
    group: EmployeeGroupRoomPreview,
    employees: List<EmployeeDirectoryEntry>,
    session: EmployeeSession,
    repository: EmployeeChatRepository,
    palette: ThemePalette,
    textColor: Color,
    onDismiss: () -> Unit,
    onOpenDirect: (EmployeeDirectoryEntry) -> Unit,
    onLeft: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val reloadKey = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf("") }
    val addError = remember { mutableStateOf<String?>(null) }
    val addingId = remember { mutableStateOf<String?>(null) }
    val removeTarget = remember { mutableStateOf<EmployeeGroupMember?>(null) }
    val leaving = remember { mutableStateOf(false) }
    val members by produceState<List<EmployeeGroupMember>>(emptyList(), reloadKey.intValue) {
        runCatching { repository.groupMembers(group.roomId) }.onSuccess { value = it }.onFailure { error.value = it.message ?: "Не удалось загрузить участников" }
        addingId.value = null
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(group.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (error.value.isNotEmpty()) Text(error.value, color = organizerDeleteRed, fontSize = 12.sp)
                addError.value?.let { Text(it, color = organizerDeleteRed, fontSize = 12.sp) }
                // The list reads this copy, never the state, so its rows and count always agree.
                val shown = members
                val rows = EmployeeMemberItemContent(shown, employees, palette, onOpenDirect, repository, textColor, removeTarget, session)
                LazyColumn(Modifier.heightIn(max = 220.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(shown.size, key = { shown[it].accountId }) { rows(this, it) }
                }
                if (group.canAddMembers) {
                    val others = employees.filter { employee -> shown.none { it.accountId == employee.accountId } }
                    if (others.isNotEmpty()) Text("Добавить", color = textColor.copy(alpha = 0.6f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    others.forEach { employee ->
                        val add = EmployeeGroupMemberAdd(employee, scope, addingId, addError, repository, group) { reloadKey.intValue += 1 }
                        Text(
                            if (addingId.value == employee.accountId) "${employee.fullName}…" else "+ ${employee.fullName}",
                            color = palette.tapBorder,
                            modifier = Modifier.fillMaxWidth().clickable(enabled = addingId.value == null, onClick = add).padding(vertical = 6.dp),
                        )
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Готово") } },
        dismissButton = {
            TextButton(
                onClick = {
                    leaving.value = true
                    scope.launch { leaveEmployeeGroup(repository, group, onLeft, error, leaving) }
                },
                enabled = !leaving.value,
            ) { Text("Выйти из группы", color = organizerDeleteRed) }
        },
    )
    removeTarget.value?.let { member ->
        AlertDialog(
            onDismissRequest = { removeTarget.value = null },
            title = { Text("Исключить ${member.fullName}?") },
            confirmButton = {
                TextButton(onClick = {
                    removeTarget.value = null
                    scope.launch { removeEmployeeGroupMember(repository, group, member, reloadKey, error) }
                }) { Text("Исключить из группы", color = organizerDeleteRed) }
            },
            dismissButton = { TextButton(onClick = { removeTarget.value = null }) { Text("Отмена") } },
        )
    }
}

/**
 * A group's name, description and photo; the photo may be replaced or removed.
 */
@Composable
internal fun EmployeeGroupProfileDialog(
    group: EmployeeGroupRoomPreview,
    repository: EmployeeChatRepository,
    palette: ThemePalette,
    textColor: Color,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(group.name) }
    val topic = remember { mutableStateOf(group.topic) }
    val avatar = remember { mutableStateOf<ProcessedMatrixImage?>(null) }
    val avatarRemoved = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val picker = rememberAttachmentPicker { picked ->
        scope.launch {
            runCatching { prepareAvatarImage(picked) }.onSuccess { avatar.value = it; avatarRemoved.value = false }.onFailure { error.value = it.message ?: "Не удалось прочитать фото" }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Профиль группы") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(name.value, { name.value = it }, label = ComposableSingletonsEmployeeDirectoryUi.groupNameLabel, singleLine = true)
                OutlinedTextField(topic.value, { topic.value = it }, label = ComposableSingletonsEmployeeDirectoryUi.groupDescriptionLabel)
                Row {
                    TextButton(onClick = picker.openGallery) { Text(if (avatar.value != null) "Фото выбрано" else "Сменить фото", color = palette.tapBorder) }
                    if (group.avatarMxc != null || avatar.value != null) {
                        TextButton(onClick = { avatar.value = null; avatarRemoved.value = true }) { Text("Убрать фото", color = organizerDeleteRed) }
                    }
                }
                if (error.value.isNotEmpty()) Text(error.value, color = organizerDeleteRed, fontSize = 12.sp)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    saving.value = true
                    error.value = ""
                    scope.launch { saveGroupProfile(repository, group, avatar, avatarRemoved, name, topic, onDismiss, error, saving) }
                },
                enabled = !saving.value,
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

private class GroupChatsDrawerDragHandler(
    private val dragX: MutableFloatState,
    private val onClose: () -> Unit,
) {
    /**
     * Offset restarts at 0 per drag and resets at the end either way; ending more than 70 px left
     * closes. Changes are consumed.
     */
    suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragStart = { dragX.value = 0f },
            onDragEnd = {
                if (dragX.value < -70f) onClose()
                dragX.value = 0f
            },
            onHorizontalDrag = { change, amount ->
                dragX.value += amount
                change.consume()
            },
        )
    }
}

private suspend fun saveGroupProfile(repository: EmployeeChatRepository, group: EmployeeGroupRoomPreview, avatar: MutableState<ProcessedMatrixImage?>, avatarRemoved: MutableState<Boolean>, name: MutableState<String>, topic: MutableState<String>, onDismiss: () -> Unit, error: MutableState<String>, saving: MutableState<Boolean>) {
    val result = runCatching {
        // New avatar wins over removal; removal sends null; otherwise the existing avatar is kept.
        val mainAvatarMxc = if (avatar.value != null) repository.uploadRoomAvatar(avatar.value!!) else if (avatarRemoved.value) null else group.avatarMxc
        repository.updateGroup(group.roomId, name.value, topic.value, mainAvatarMxc)
    }
    if (result.isSuccess) onDismiss()
    // Failures from upload or update end up here and re-enable saving.
    result.exceptionOrNull()?.let {
        error.value = it.message ?: "Не удалось сохранить комнату"
        saving.value = false
    }
}
