/*
 * Shows the history of commercial-proposal versions for one case. It loads the case's deal
 * documents from the repository and keeps only those typed "commercial_proposal". It merges their
 * versions into one list, newest first, and shows each version with its date, an optional number
 * and one button per file. All screen state is remembered per caseId, and a refresh counter
 * restarts the load. Opening a file fetches it through the repository in a coroutine and passes
 * the result to the document viewer. While one file is opening, every file button is disabled;
 * HelperFormats formats the times and PrimaryButton draws the file buttons.
 */
package com.norvitra.rmk.employee.deals.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvitra.rmk.employee.DealDocumentVersion
import com.norvitra.rmk.employee.EmployeeChatRepository
import com.norvitra.rmk.employee.ThemePalette
import com.norvitra.rmk.employee.border
import com.norvitra.rmk.employee.inputBorder
import com.norvitra.rmk.employee.rememberDocumentViewer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Draws, in one LazyColumn, the header card, an optional error line, then either a spinner or an
 * empty state, then the version rows. Loading failures and file-opening failures write to the same
 * error state, so the latest failure replaces any earlier message.
 */
@Composable
fun CommercialProposalHistory(
    caseId: String,
    repository: EmployeeChatRepository,
    palette: ThemePalette,
    textColor: Color,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    val viewDocument = rememberDocumentViewer()
    // Because every state here is remembered with caseId as the key, switching case drops the old
    // list, error and opening flag, and the next load shows the spinner again.
    var versions by remember(caseId) { mutableStateOf<List<DealDocumentVersion>>(emptyList()) }
    var loading by remember(caseId) { mutableStateOf(true) }
    // Holds the fileId being fetched. While it is non-null, the file buttons of every version are
    // locked, not just those of one row.
    var openingFileId by remember(caseId) { mutableStateOf<String?>(null) }
    var error by remember(caseId) { mutableStateOf<String?>(null) }
    // Only changes to this value matter: each increment gives LaunchedEffect a new key, which
    // cancels a running load and starts a fresh one.
    var refreshTick by remember(caseId) { mutableIntStateOf(0) }

    // On a refresh that already has versions, loading stays false, so the old list stays visible
    // until the new one replaces it.
    LaunchedEffect(caseId, refreshTick) {
        // Show the spinner only when there is nothing loaded yet
        loading = versions.isEmpty()
        runCatching {
            // runCatching turns any exception from the load into the onFailure branch, including
            // cancellation, which is why that branch rethrows it.
            repository.loadDealDocuments(caseId)
        }.onSuccess { documents ->
            versions = documents
                .filter { it.documentType == "commercial_proposal" }
                .flatMap { it.versions }
                .sortedByDescending { it.createdAt }
            // A successful load also clears an error left by a failed file open.
            error = null
        }.onFailure {
            // A load cancelled by a newer one leaves the error and the spinner to that load.
            if (it is CancellationException) throw it
            // Used when the exception carries no message.
            error = it.message ?: "Не удалось загрузить версии КП"
        }
        // Reached after success and after any failure other than cancellation.
        loading = false
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(11.dp)
    ) {
        // The header is the first item in every state, so the refresh button is always available,
        // even during loading or after an error.
        item {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = palette.tapBorder.copy(alpha = 0.14f).compositeOver(palette.background),
                border = BorderStroke(1.dp, palette.tapBorder.copy(alpha = 0.55f))
            ) {
                Row(
                    modifier = Modifier.padding(13.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Default.CheckCircle,
                        contentDescription = null,
                        tint = palette.tapBorder
                    )
                    Column(
                        modifier = Modifier.weight(1f).padding(start = 9.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            "КП формируется автоматически",
                            color = textColor,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Black
                        )
                        Text(
                            "Состав редактируется на предыдущем этапе. Здесь хранятся неизменяемые PDF и DOCX.",
                            color = textColor.copy(alpha = 0.58f),
                            fontSize = 9.sp
                        )
                    }
                    IconButton(onClick = { refreshTick += 1 }) {
                        Icon(Icons.Default.Refresh, contentDescription = "Обновить", tint = palette.roomsHeader)
                    }
                }
            }
        }
        // The error line sits above the list, so after a failed refresh the versions from the
        // previous load still show beneath it.
        error?.let { message ->
            item { Text(message, color = Color(0xFFE65353), fontSize = 11.sp) }
        }
        // The empty state appears only when loading has finished with no versions, so a failed
        // first load shows both the error and "no versions".
        if (loading) {
            item {
                Box(Modifier.fillMaxWidth().height(140.dp), Alignment.Center) {
                    CircularProgressIndicator(color = palette.roomsHeader)
                }
            }
        } else if (versions.isEmpty()) {
            item {
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        Icons.Default.Description,
                        contentDescription = null,
                        modifier = Modifier.size(44.dp),
                        tint = textColor.copy(alpha = 0.3f)
                    )
                    Text(
                        "Версий КП пока нет",
                        modifier = Modifier.padding(top = 9.dp),
                        color = textColor.copy(alpha = 0.56f)
                    )
                }
            }
        }
        // versionId must be unique across the merged list, because LazyColumn rejects duplicate
        // keys. An empty list adds no rows.
        items(versions, key = { it.versionId }) { version ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = palette.border.copy(alpha = 0.2f).compositeOver(palette.background),
                border = BorderStroke(1.dp, palette.inputBorder)
            ) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            "Версия ${version.version}",
                            color = textColor,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Black
                        )
                        Text(
                            HelperFormats.formatDateTime(version.createdAt),
                            color = textColor.copy(alpha = 0.56f),
                            fontSize = 9.sp
                        )
                        // A blank number is left out so it doesn't add an empty line.
                        val number = version.documentNumber.orEmpty()
                        if (number.isNotBlank()) {
                            Text(
                                number,
                                color = textColor.copy(alpha = 0.7f),
                                fontSize = 9.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    // One fixed-width button per file. A version with no files shows an empty
                    // column.
                    Column(
                        modifier = Modifier.width(92.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        // The label reads "Открываю" only for the file being opened; otherwise it
                        // is the extension in upper case, so "pdf" becomes "PDF". Only pdf files,
                        // matched ignoring case, get the icon.
                        version.files.forEach { file ->
                            PrimaryButton(
                                text = if (openingFileId == file.fileId) "Открываю" else file.ext.uppercase(),
                                icon = if (file.ext.equals("pdf", true)) Icons.Default.Description else null,
                                enabled = openingFileId == null,
                                modifier = Modifier.fillMaxWidth(),
                                boxHeight = 32.dp,
                                fontSize = 9.sp,
                                horizontalPadding = 9.dp,
                                background = palette.background,
                                borderColor = palette.border,
                                onClick = {
                                    if (openingFileId != null) return@PrimaryButton
                                    openingFileId = file.fileId
                                    error = null
                                    scope.launch {
                                        // The early return inside onClick catches a second tap
                                        // that arrives before recomposition has disabled the
                                        // buttons. The coroutine belongs to the composable's
                                        // scope, so it ends when the history leaves composition.
                                        runCatching {
                                            repository.dealDocumentFile(caseId, file)
                                        }.onSuccess {
                                            // The viewer receives whatever dealDocumentFile
                                            // returned for this case and file.
                                            viewDocument(it)
                                        }.onFailure {
                                            error = it.message ?: "Не удалось открыть документ"
                                        }
                                        // Runs after both success and failure, which re-enables
                                        // all file buttons.
                                        openingFileId = null
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Date and time as the history shows them. */
object HelperFormats {
    /** An ISO instant as dd.MM.yyyy HH:mm in the device's zone; text that isn't one stays as it is. */
    fun formatDateTime(value: String): String {
        // Instant.parse expects ISO-8601 text with an offset. Any parse failure returns the input
        // unchanged, so the row shows the raw text instead of failing. For example, an instant at
        // 07:04 UTC shown on a device in a UTC+3 zone gives 10:04.
        val time = runCatching { Instant.parse(value).toLocalDateTime(TimeZone.currentSystemDefault()) }.getOrNull() ?: return value
        // Pads to at least two digits: 5 becomes "05", 12 stays "12".
        fun two(number: Int) = number.toString().padStart(2, '0')
        // The month ordinal starts at 0 for January, hence the +1. The year is not padded.
        return "${two(time.day)}.${two(time.month.ordinal + 1)}.${time.year} ${two(time.hour)}:${two(time.minute)}"
    }
}

/** A compact outlined button with an optional leading icon. */
@Composable
fun PrimaryButton(
    text: String,
    icon: ImageVector?,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    boxHeight: Dp,
    fontSize: TextUnit,
    horizontalPadding: Dp,
    background: Color,
    borderColor: Color,
    onClick: () -> Unit,
) {
    // When enabled is false, Surface ignores clicks. This is how a file that is opening locks the
    // other buttons.
    Surface(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.height(boxHeight),
        shape = RoundedCornerShape(10.dp),
        color = background,
        border = BorderStroke(1.dp, borderColor),
    ) {
        Row(Modifier.padding(horizontal = horizontalPadding), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
            // The icon is decorative, since the text beside it already names the file type.
            icon?.let { Icon(it, contentDescription = null, modifier = Modifier.size(14.dp)) }
            // The 4dp gap is added only when an icon precedes the text, so a label without an icon
            // stays centred.
            Text(text, fontSize = fontSize, fontWeight = FontWeight.Black, modifier = Modifier.padding(start = if (icon != null) 4.dp else 0.dp))
        }
    }
}
