package com.norvitra.rmk.employee

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fetches one stored file and hands it to the viewer; one file opens at a time and a failure is
 * shown, not thrown.
 */
internal fun openDocument(
    file: DealDocumentFile,
    scope: CoroutineScope,
    openingFileId: MutableState<String?>,
    error: MutableState<String?>,
    viewDocument: (GeneratedDocument) -> Unit,
    repository: EmployeeChatRepository,
    caseId: String,
) {
    if (openingFileId.value != null) return
    openingFileId.value = file.fileId
    error.value = null
    scope.launch {
        runCatching { repository.dealDocumentFile(caseId, file) }
            .onSuccess(viewDocument)
            .onFailure { error.value = it.message ?: "Не удалось открыть документ" }
        openingFileId.value = null
    }
}

/** A file of a version: its delivery icon, name and size, or a spinner while it opens. */
@Composable
internal fun DocumentFileRow(file: DealDocumentFile, palette: ThemePalette, icon: ImageVector, textColor: Color, openingFileId: MutableState<String?>) {
    Row(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (openingFileId.value == file.fileId) {
            CircularProgressIndicator(Modifier.size(18.dp), color = palette.tapBorder, strokeWidth = 2.dp)
        } else {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = palette.tapBorder)
        }
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            Text(file.fileName, color = textColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text("${file.ext.uppercase()} · ${file.size} Б", color = textColor.copy(alpha = 0.6f), fontSize = 10.sp)
        }
    }
}

/** Expands the tapped version, or collapses it when it is the expanded one. */
internal class VersionClickAction(
    private val expanded: Boolean,
    private val version: DealDocumentVersion,
    private val expandedVersionId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        expandedVersionId.value = if (expanded) null else version.versionId
    }
}

/** A version's card: its number and date, and its files while it is expanded. */
internal fun VersionSurfaceContent(
    expanded: Boolean,
    palette: ThemePalette,
    version: DealDocumentVersion,
    textColor: Color,
    openingFileIdState: MutableState<String?>,
    errorState: MutableState<String?>,
    scope: CoroutineScope,
    repository: EmployeeChatRepository,
    caseId: String,
    viewDocument: (GeneratedDocument) -> Unit,
): @Composable () -> Unit = {
    Column(Modifier.padding(12.dp)) {
        Text(version.documentNumber ?: "Версия ${version.version}", color = textColor, fontWeight = FontWeight.Black)
        Text(version.createdAt.take(16).replace('T', ' '), color = textColor.copy(alpha = 0.56f), fontSize = 10.sp)
        AnimatedVisibility(expanded) {
            with(DealDocumentFilesContent(version, openingFileIdState, errorState, scope, repository, caseId, viewDocument, palette, textColor)) { Content() }
        }
    }
}

/** Delivered files first, then those on their way, failed ones last. */
internal class DeliveryStatusOrder : Comparator<DealDocumentFile> {
    private fun rank(file: DealDocumentFile) = when (file.deliveryStatus) {
        "delivered" -> 0
        "failed" -> 2
        else -> 1
    }

    override fun compare(first: DealDocumentFile, second: DealDocumentFile) = rank(first) - rank(second)
}

/** Opens a file of a commercial-proposal version. */
internal class DocumentOpenAction(
    private val file: DealDocumentFile,
    private val scope: CoroutineScope,
    private val openingFileId: MutableState<String?>,
    private val error: MutableState<String?>,
    private val viewDocument: (GeneratedDocument) -> Unit,
    private val repository: EmployeeChatRepository,
    private val caseId: String,
) : () -> Unit {
    override fun invoke() = openDocument(file, scope, openingFileId, error, viewDocument, repository, caseId)
}

/** The version's number in its round badge. */
internal fun VersionBadgeContent(version: DealDocumentVersion, current: Boolean, palette: ThemePalette): @Composable () -> Unit = {
    Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Text("v${version.version}", color = contrastingContentColor(if (current) palette.tapBorder else palette.roomsHeader), fontWeight = FontWeight.Black)
    }
}

/** A file button's content: its delivery icon and format, or "Открываю" while it opens. */
internal fun DocumentButtonContent(
    file: DealDocumentFile,
    palette: ThemePalette,
    icon: ImageVector,
    openingFileIdState: MutableState<String?>,
): @Composable RowScope.() -> Unit = {
    Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = palette.tapBorder)
    Text(if (openingFileIdState.value == file.fileId) "Открываю" else file.ext.uppercase(), modifier = Modifier.padding(start = 8.dp), fontWeight = FontWeight.Black)
}
