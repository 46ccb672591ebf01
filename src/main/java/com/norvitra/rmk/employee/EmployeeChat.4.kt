package com.norvitra.rmk.employee

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvitra.shared.messenger.MatrixEvent
import com.norvitra.shared.messenger.MatrixReactionEvent
import com.norvitra.shared.messenger.MatrixReadReceiptPosition
import com.norvitra.shared.messenger.PreparedMatrixChatImage
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

@Composable
fun PreviewStageHeading(
    title: String,
    color: Color,
    themePalette: ThemePalette,
    unreadCount: Long,
    background: Color,
    modifier: Modifier = Modifier
) {
    Surface(modifier = modifier, color = background) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = color,
                fontSize = 9.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            // The badge is shown only for a positive count, so zero or negative hides it.
            if (unreadCount > 0L) {
                UnreadCounterBadge(unreadCount, themePalette, Modifier.padding(start = 6.dp))
            }
        }
    }
}

// Accepts a full instant or, failing that, a date in the first ten characters; returns dd.MM.yy.
fun formatCaseCreatedDate(
    value: String,
    timeZone: TimeZone = TimeZone.currentSystemDefault()
): String {
    // A bare ISO date, or a timestamp without an offset, fails Instant.parse, so the first ten
    // characters are retried as a date; text matching neither returns an empty string.
    val date: LocalDate = runCatching { Instant.parse(value).toLocalDateTime(timeZone).date }.getOrNull()
        ?: runCatching { LocalDate.parse(value.take(10)) }.getOrNull()
        ?: return ""
    // Month ordinal is zero-based, hence the +1; year % 100 keeps two digits, so year 2007 prints
    // as "07".
    return "${date.day.toString().padStart(2, '0')}.${(date.month.ordinal + 1).toString().padStart(2, '0')}.${(
        date.year % 100
    )
        .toString()
        .padStart(2, '0')}"
}

fun previewNumberAndDate(entityName: String, leadNumber: Long, createdAt: String): String {
    // Numbers are zero-padded to at least six digits (42 becomes "000042"); longer numbers are
    // kept whole.
    val number = "$entityName №${leadNumber.toString().padStart(6, '0')}"
    val date = formatCaseCreatedDate(createdAt)
    // An unparsable creation date drops the " · " separator and shows only the number.
    return if (date.isBlank()) number else "$number · $date"
}

fun formatMessageTime(timestamp: Long): String {
    // Zero or negative timestamps are treated as unset and render as an empty string.
    if (timestamp <= 0L) return ""
    // Epoch milliseconds are shown as 24-hour HH:mm in the device's current time zone.
    val time = Instant.fromEpochMilliseconds(timestamp)
        .toLocalDateTime(TimeZone.currentSystemDefault())
    return "${time.hour.toString().padStart(2, '0')}:${time.minute.toString().padStart(2, '0')}"
}

private fun readEmployees(state: State<List<EmployeeDirectoryEntry>>): List<EmployeeDirectoryEntry> = state.value
private fun readGroupRooms(state: State<List<EmployeeGroupRoomPreview>>): List<EmployeeGroupRoomPreview> = state.value
private fun readReadReceipts(
    state: State<Map<String, Map<String, MatrixReadReceiptPosition>>>
): Map<String, Map<String, MatrixReadReceiptPosition>> = state.value
private fun setStringState15(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setMessageListState18(state: MutableState<List<ChatMessage>>, value: List<ChatMessage>) {
    state.value = value
}
private fun setEventListState21(state: MutableState<List<MatrixEvent>>, value: List<MatrixEvent>) {
    state.value = value
}
private fun setReactionListState24(
    state: MutableState<List<MatrixReactionEvent>>,
    value: List<MatrixReactionEvent>
) {
    state.value = value
}
private fun setReplyPreviewState27(state: MutableState<ChatReplyPreview?>, value: ChatReplyPreview?) {
    state.value = value
}
fun setStringState30(state: MutableState<String?>, value: String?) {
    state.value = value
}
fun setStringState42(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setStringState45(state: MutableState<String?>, value: String?) {
    state.value = value
}
fun setStringState51(state: MutableState<String>, value: String) {
    state.value = value
}
fun setImageState63(state: MutableState<PreparedMatrixChatImage?>, value: PreparedMatrixChatImage?) {
    state.value = value
}
fun setStringState66(state: MutableState<String>, value: String) {
    state.value = value
}
fun setStringState102(state: MutableState<String?>, value: String?) {
    state.value = value
}
private fun setContractorListState105(
    state: MutableState<List<ContractorManagerOption>>,
    value: List<ContractorManagerOption>
) {
    state.value = value
}
private fun setContractorOptionState108(
    state: MutableState<ContractorManagerOption?>,
    value: ContractorManagerOption?
) {
    state.value = value
}
fun setContractorOptionState111(
    state: MutableState<ContractorManagerOption?>,
    value: ContractorManagerOption?
) {
    state.value = value
}
fun setStringState123(state: MutableState<String>, value: String) {
    state.value = value
}
