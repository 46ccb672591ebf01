/*
 * Shows the company directory as a left panel over a dimming scrim, recomputing its lists from two
 * repository flows on each recomposition. The signed-in user is removed, the rest sorted by
 * sortPersonalMessageEmployees with the room previews, then filtered by the chosen department and
 * a case-insensitive search. A drag handler class adds horizontal movement into a shared float
 * state and calls onClose on release; the row composables draw department filter entries and an
 * employee row with an avatar fetched from the repository.
 */
package com.norvitra.rmk.employee

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The company directory on the left: colleagues with search and a department filter; a colleague
 * opens the direct chat (the existing room when there is one). A drag of more than 70 px to the
 * left closes it.
 */
@Composable
internal fun EmployeeDirectoryDrawer(
    session: EmployeeSession,
    repository: EmployeeChatRepository,
    palette: ThemePalette,
    textColor: Color,
    onOpenChat: (EmployeeChatTarget) -> Unit,
    onClose: () -> Unit,
) {
    // collectAsState recomposes the drawer on every new directory or room list, which recomputes
    // all derived lists below.
    val employees by repository.employeeDirectory.collectAsState()
    val rooms by repository.roomPreviews.collectAsState()
    val dragX = remember { mutableFloatStateOf(0f) }
    // Remembered without keys, so query, department and dropdown state last only while the drawer
    // stays in composition.
    var query by remember { mutableStateOf("") }
    var department by remember { mutableStateOf<EmployeeDepartment?>(null) }
    val filterOpen = remember { mutableStateOf(false) }
    // Only entries whose matrixUserId equals the session user are removed.
    val colleagues = sortPersonalMessageEmployees(employees.filter { it.matrixUserId != session.userId }, rooms)
    // One entry per department id, the first met kept, sorted by name; employees without a
    // department add none.
    val departments = colleagues.mapNotNull { it.department }.distinctBy { it.departmentId }.sortedBy { it.name }
    // Counts are keyed by department id, and employees with no department share one bucket; three
    // employees in one department give 3 under its id.
    val counts = colleagues.groupingBy { it.department?.departmentId.orEmpty() }.eachCount()
    // Example: the query " Ива " becomes "ива" and matches any full name, phone or department name
    // containing it in any case; a blank query matches everyone.
    val needle = query.trim().lowercase()
    // The department test compares ids, so an employee matches the selection by id even when the
    // department objects differ.
    val shown = colleagues.filter { employee ->
        (department == null || employee.department?.departmentId == department?.departmentId) &&
            (needle.isEmpty() || listOf(employee.fullName, employee.phone, employee.department?.name.orEmpty()).any { needle in it.lowercase() })
    }
    // associateBy keeps the last room for an account id that appears twice.
    val roomByEmployee = rooms.associateBy { it.employee.accountId }

    Box(Modifier.fillMaxSize()) {
        // The scrim fills the screen under the panel; a tap outside the panel closes the drawer.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).clickable(onClick = onClose))
        // The panel takes 90 % of the width; pointerInput keyed on Unit installs the drag handler
        // once for the panel's lifetime.
        Surface(
            modifier = Modifier.align(Alignment.CenterStart).fillMaxHeight().fillMaxWidth(0.9f)
                .pointerInput(Unit) { with(CompanyInfoDrawerDragHandler(dragX, onClose)) { invoke() } },
            color = palette.background,
        ) {
            Column(Modifier.safeDrawingPadding().padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Сотрудники", color = textColor, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 12.dp))
                // Each keystroke updates query, so the list filters as the user types.
                OutlinedTextField(query, { query = it }, placeholder = ComposableSingletonsEmployeeDirectoryUi.employeeSearchPlaceholder, singleLine = true, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp))
                Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { filterOpen.value = !filterOpen.value }) {
                        Text("Отдел: ${department?.name ?: "все"} ▾", color = palette.tapBorder)
                    }
                    // Reset appears only while a department is selected and returns the filter to
                    // all.
                    if (department != null) TextButton(onClick = { department = null }, content = ComposableSingletonsEmployeeDirectoryUi.resetButtonContent)
                }
                if (filterOpen.value) {
                    // Capped at 220 dp so a long department list scrolls inside the dropdown.
                    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 220.dp).padding(horizontal = 12.dp)) {
                        items(departments.size, key = { departments[it].departmentId }) { index ->
                            DepartmentItem(index, departments, counts, palette, department, textColor, { department = it }, filterOpen)
                        }
                    }
                }
                // Tapping an employee opens a direct chat with no room id; tapping a room passes
                // that room's employee and id.
                val rowContent = EmployeeListItemContent(
                    shown, roomByEmployee, palette,
                    onEmployeeClick = { onOpenChat(EmployeeChatTarget.Direct(it, roomId = null)) },
                    onRoomClick = { onOpenChat(EmployeeChatTarget.Direct(it.employee, it.roomId)) },
                    repository = repository,
                    textColor = textColor,
                )
                LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Keyed by accountId; a directory with a repeated account id would make
                    // LazyColumn throw.
                    items(shown.size, key = { shown[it].accountId }) { rowContent(this, it) }
                }
            }
        }
    }
}

/**
 * The selected option is drawn bold in the palette's tapBorder color, others in the normal weight
 * and text color.
 */
@Composable
internal fun DepartmentFilterOption(
    label: String,
    count: Int,
    color: Color,
    selected: Boolean,
    palette: ThemePalette,
    textColor: Color,
    onClick: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(12.dp).background(color, CircleShape))
        Text(label, color = if (selected) palette.tapBorder else textColor, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.weight(1f).padding(start = 8.dp))
        Text("$count", color = textColor.copy(alpha = 0.6f))
    }
}

/**
 * produceState reloads the avatar when avatarMxc changes; a failed fetch or bytes BitmapFactory
 * cannot decode leave it null, and the circle then shows initials on the department color.
 */
@Composable
internal fun EmployeeRowContent(
    employee: EmployeeDirectoryEntry,
    repository: EmployeeChatRepository,
    palette: ThemePalette,
    textColor: Color,
    preview: EmployeeRoomPreview?,
    hasUnread: Boolean,
) {
    val avatar by produceState<ImageBitmap?>(null, employee.avatarMxc) {
        value = employee.avatarMxc?.let { mxc ->
            runCatching { repository.mediaBytes(mxc) }.getOrNull()?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
        }
    }
    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.size(40.dp).clip(CircleShape).background(departmentUiColor(employee.department, palette.roomsHeader)), contentAlignment = Alignment.Center) {
            avatar?.let { Image(it, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize()) }
                ?: Text(employeeInitials(employee.fullName), color = Color.White, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.weight(1f)) {
            // The name turns Black weight when hasUnread, separately from the badge, which needs a
            // preview with a positive unreadCount.
            Text(employee.fullName, color = textColor, fontWeight = if (hasUnread) FontWeight.Black else FontWeight.Bold)
            // A missing department name is dropped, so no separator appears before the phone.
            Text(listOfNotNull(employee.department?.name, formatRussianPhoneInput(employee.phone)).joinToString(" · "), color = textColor.copy(alpha = 0.7f), fontSize = 12.sp)
        }
        if (preview != null && preview.unreadCount > 0) UnreadCounterBadge(preview.unreadCount, palette)
    }
}

/**
 * Keeps the offset in state shared with the drawer so the total persists between drag callbacks.
 */
private class CompanyInfoDrawerDragHandler(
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
