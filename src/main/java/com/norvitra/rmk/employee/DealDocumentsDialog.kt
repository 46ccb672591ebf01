/*
 * Shows a full-screen dialog that lists a case's deal documents and lets the user open a file from
 * a document's current version. Loading runs once per caseId in a LaunchedEffect. It fills the
 * document list, preselects an expanded card and may record an error, then clears the loading flag
 * so the body can choose between a spinner, an empty state and the list. Opening a file goes
 * through openDocument, which fetches the file in a coroutine and hands the result to the viewer
 * returned by rememberDocumentViewer. While openingFileId is set, all expand and open buttons and
 * both ways of closing are disabled, so only one fetch runs at a time.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

/**
 * Formats a byte count with integer division, so values round down: 1536 gives 1 in the kilobyte
 * unit and 5,000,000 gives 4 in the megabyte unit. Anything below 1024, including zero and
 * negative values, is printed unchanged in bytes.
 */
private fun bytesLabel(value: Long): String = when {
    // The larger unit is tested first; otherwise every value of at least 1 MiB would also match
    // the kilobyte branch.
    value >= 1024L * 1024L -> "${value / (1024L * 1024L)} МБ"
    value >= 1024L -> "${value / 1024L} КБ"
    else -> "$value Б"
}

/**
 * Loads, shows and opens the documents of the deal identified by caseId. onDismiss is called only
 * when no file is being opened.
 */
@Composable
fun DealDocumentsDialog(
    caseId: String,
    repository: EmployeeChatRepository,
    palette: ThemePalette,
    textColor: Color,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The viewer is a callback that receives whatever repository.dealDocumentFile returns, and it
    // is passed directly to onSuccess below.
    val viewDocument = rememberDocumentViewer()
    // Every state holder is remembered with caseId as its key, so a different caseId starts again
    // with an empty list, the loading flag set and no error, expansion or pending open.
    var documents by remember(caseId) { mutableStateOf<List<DealDocumentEntry>>(emptyList()) }
    var loading by remember(caseId) { mutableStateOf(true) }
    // Holds the id of the file currently being fetched, or null when nothing is being fetched. The
    // open guard, the spinner, the disabled buttons and the blocked dismissal all read this one
    // value.
    var openingFileId by remember(caseId) { mutableStateOf<String?>(null) }
    var error by remember(caseId) { mutableStateOf<String?>(null) }
    // Only one card can be expanded at a time, because this holds a single version id. A card
    // counts as expanded when this equals that document's currentVersionId.
    var expandedVersionId by remember(caseId) { mutableStateOf<String?>(null) }

    // Starts fetching one file unless another fetch is already running. The guard and the id
    // assignment run before the coroutine is launched, so a second tap in the same frame finds
    // openingFileId already set and returns.
    fun openDocument(file: DealDocumentFile) {
        if (openingFileId != null) return
        openingFileId = file.fileId
        // Clears any earlier load or open error so that a stale message does not stay visible
        // during a new attempt.
        error = null
        scope.launch {
            // Failures are caught here rather than thrown out of the coroutine. A thrown message
            // becomes the visible error, and a fallback text is used when the exception has no
            // message.
            runCatching { repository.dealDocumentFile(caseId, file) }
                .onSuccess(viewDocument)
                .onFailure { failure ->
                    error = failure.message ?: "Не удалось открыть документ"
                }
            // Runs after either outcome, which enables the buttons again and allows the dialog to
            // close.
            openingFileId = null
        }
    }

    // Restarts whenever caseId changes. On failure the list stays empty, so the empty state
    // appears below the error text.
    LaunchedEffect(caseId) {
        runCatching { repository.loadDealDocuments(caseId) }
            .onSuccess { loaded ->
                documents = loaded
                // Preselects the first document's current version, so that card opens expanded.
                expandedVersionId = loaded.firstOrNull()?.currentVersionId
            }
            .onFailure { failure ->
                error = failure.message ?: "Не удалось загрузить документы сделки"
            }
        // Set after both success and failure, so the spinner never remains after a failed load.
        loading = false
    }

    // Turning off the platform default width, together with fillMaxSize on the Surface, lets the
    // dialog cover the whole window.
    Dialog(
        // Closing is blocked while a file is being opened.
        onDismissRequest = { if (openingFileId == null) onDismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(Modifier.fillMaxSize(), color = palette.background) {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // closeEnabled mirrors the dismiss guard above, so the header button also cannot
                // close the dialog during a fetch.
                EmployeeDialogHeader(
                    title = "Документы сделки",
                    subtitle = "Все сохранённые версии КП и договоров",
                    palette = palette,
                    closeEnabled = openingFileId == null,
                    onClose = onDismiss
                )
                // The error is drawn above whichever body is shown, so it also appears with the
                // empty state after a failed load.
                error?.let {
                    Text(
                        text = it,
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 5.dp),
                        color = palette.tapBorder,
                        fontSize = 12.sp
                    )
                }
                // The loading state takes priority. The empty check runs only after loading has
                // finished, so an empty list during loading is not shown as having no documents.
                if (loading) {
                    Column(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator(color = palette.tapBorder)
                    }
                } else if (documents.isEmpty()) {
                    Column(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            Icons.Default.Description,
                            null,
                            Modifier.size(42.dp),
                            tint = textColor.copy(alpha = 0.28f)
                        )
                        Spacer(Modifier.height(8.dp))
                        Text("Документов пока нет", color = textColor.copy(alpha = 0.56f))
                    }
                } else {
                    // weight(1f) gives the list the height left over after the header and the
                    // optional error line, so the list scrolls inside the dialog.
                    LazyColumn(
                        Modifier.weight(1f).fillMaxWidth().padding(horizontal = 14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The document id is the item key; LazyColumn rejects duplicate keys.
                        items(documents, key = { it.documentId }) { document ->
                            val versionExpanded = expandedVersionId == document.currentVersionId
                            // Each document is drawn as one card. It has a header row with the
                            // title, a badge, the version count and an expand toggle, followed by
                            // the file rows of one version when the card is expanded.
                            Surface(
                                shape = RoundedCornerShape(14.dp),
                                color = palette.card,
                                border = BorderStroke(1.dp, palette.cardBorder),
                                shadowElevation = ThemeShadows.card
                            ) {
                                Column(Modifier.fillMaxWidth()) {
                                    Row(
                                        Modifier.fillMaxWidth()
                                            .padding(horizontal = 8.dp, vertical = 7.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Column(Modifier.weight(1f)) {
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                Text(
                                                    text = document.title,
                                                    color = palette.cardText,
                                                    fontWeight = FontWeight.SemiBold,
                                                    fontSize = 13.sp
                                                )
                                                Spacer(Modifier.width(7.dp))
                                                // This badge is shown on every card, whatever the
                                                // document's versions contain.
                                                Text(
                                                    text = "актуальный сегодня",
                                                    modifier = Modifier
                                                        .clip(RoundedCornerShape(50))
                                                        .background(palette.tapBg)
                                                        .padding(horizontal = 8.dp, vertical = 3.dp),
                                                    color = palette.tapText,
                                                    fontSize = 8.5.sp,
                                                    fontWeight = FontWeight.Medium,
                                                    maxLines = 1
                                                )
                                            }
                                            Spacer(Modifier.height(3.dp))
                                            // Shows how many versions the document has, even
                                            // though the expanded section lists the files of only
                                            // one version.
                                            Text(
                                                text = "${document.versions.size} верс.",
                                                color = palette.cardMuted,
                                                fontSize = 10.sp
                                            )
                                        }
                                        Spacer(Modifier.width(8.dp))
                                        // Toggles between collapsing everything and expanding this
                                        // card. Expanding a card replaces whichever card was open
                                        // before. The button is disabled during a fetch so that
                                        // the expanded content cannot change under a pending open.
                                        TextButton(
                                            onClick = {
                                                expandedVersionId =
                                                    if (versionExpanded) null else document.currentVersionId
                                            },
                                            enabled = openingFileId == null
                                        ) {
                                            Icon(
                                                if (versionExpanded) {
                                                    Icons.Default.ExpandLess
                                                } else {
                                                    Icons.Default.ExpandMore
                                                },
                                                null,
                                                modifier = Modifier.size(18.dp),
                                                tint = palette.cardMuted
                                            )
                                        }
                                    }
                                    // Only the selected version's files are listed here, not the
                                    // full version history.
                                    if (versionExpanded) {
                                        HorizontalDivider(color = palette.cardBorder)
                                        Column(
                                            Modifier.fillMaxWidth().padding(10.dp),
                                            verticalArrangement = Arrangement.spacedBy(6.dp)
                                        ) {
                                            // Uses the version whose id matches currentVersionId
                                            // and otherwise falls back to the first version in the
                                            // list. The fallback requires versions to be
                                            // non-empty, because first() throws on an empty list.
                                            val version = document.versions.firstOrNull {
                                                it.versionId == document.currentVersionId
                                            } ?: document.versions.first()
                                            // This is false only in the fallback case. It selects
                                            // the lighter 0.08 row tint and hides the
                                            // current-version label.
                                            val current = version.versionId == document.currentVersionId
                                            // Each file of the chosen version gets one row,
                                            // showing its timestamp, type and size, with an open
                                            // button.
                                            version.files.forEach { file ->
                                                Row(
                                                    Modifier.fillMaxWidth()
                                                        .clip(RoundedCornerShape(8.dp))
                                                        .background(
                                                            palette.tapBg.copy(
                                                                alpha = if (current) 0.12f else 0.08f
                                                            )
                                                        )
                                                        .padding(horizontal = 9.dp, vertical = 8.dp),
                                                    verticalAlignment = Alignment.CenterVertically
                                                ) {
                                                    Column(Modifier.weight(1f)) {
                                                        Row(
                                                            verticalAlignment = Alignment.CenterVertically
                                                        ) {
                                                            // Keeps the first 16 characters and turns a 'T' into
                                                            // a space. For an ISO-8601 style timestamp this
                                                            // leaves the date plus hours and minutes. A shorter
                                                            // string is shown whole.
                                                            Text(
                                                                version.createdAt.take(16)
                                                                    .replace("T", " "),
                                                                color = palette.cardText,
                                                                fontSize = 11.sp
                                                            )
                                                            if (current) {
                                                                Spacer(Modifier.width(4.dp))
                                                                Text(
                                                                    "актуальная",
                                                                    color = palette.tapText,
                                                                    fontSize = 9.sp,
                                                                    fontWeight = FontWeight.SemiBold
                                                                )
                                                            }
                                                        }
                                                        // The extension is upper-cased for the label, while
                                                        // the button below shows it as stored, prefixed with
                                                        // a dot.
                                                        Text(
                                                            "${file.ext.uppercase()} · ${bytesLabel(file.size)}",
                                                            color = palette.cardMuted,
                                                            fontSize = 9.sp
                                                        )
                                                    }
                                                    // Only the row whose file id matches the pending
                                                    // fetch shows a spinner.
                                                    val opening =
                                                        openingFileId == file.fileId
                                                    // Every open button is disabled while any fetch is
                                                    // pending, not only the button of the file being
                                                    // fetched.
                                                    TextButton(
                                                        enabled = !opening && openingFileId == null,
                                                        onClick = { openDocument(file) }
                                                    ) {
                                                        // The spinner takes the place of the button label
                                                        // for the duration of the fetch, and the label comes
                                                        // back when openingFileId is reset.
                                                        if (opening) {
                                                            CircularProgressIndicator(
                                                                modifier = Modifier.size(17.dp),
                                                                color = palette.tapText,
                                                                strokeWidth = 2.dp
                                                            )
                                                        } else {
                                                            Text(
                                                                ".${file.ext}",
                                                                color = palette.tapText,
                                                                fontSize = 10.sp,
                                                                fontWeight = FontWeight.Medium
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Adds space after the last card so it does not sit against the bottom
                        // edge when the list is scrolled to the end.
                        item {
                            Spacer(Modifier.height(8.dp))
                        }
                    }
                }
            }
        }
    }
}
