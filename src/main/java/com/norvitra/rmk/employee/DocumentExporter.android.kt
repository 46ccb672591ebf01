/*
 * Provides composable factories that return remembered callbacks for sharing a GeneratedDocument
 * or plain text, opening a document, and saving one through the system file picker. The share and
 * view callbacks write the document's bytes to a cache subdirectory under a sanitized name. They
 * then either hand a FileProvider URI with a read grant to other apps or, for PDFs, pass the file
 * path and current theme colors to InternalPdfViewerActivity. The save callback keeps the document
 * in saveable state, launches SaveDocumentContract, and writes the bytes to whichever URI the
 * picker returns.
 */
package com.norvitra.rmk.employee

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.File

@Composable
fun rememberDocumentExporter(): (GeneratedDocument) -> Unit {
    val context = LocalContext.current
    // Keyed on the context, so recompositions get the same lambda until the context changes.
    return remember(context) {
        { document ->
            val directory = File(context.cacheDir, "generated-documents").apply { mkdirs() }
            // Keep only Latin/Cyrillic letters, digits, dot, underscore and dash in the cached file name
            val safeName = document.fileName
                .replace(Regex("[^A-Za-zА-Яа-яЁё0-9._-]"), "_")
                .take(160)
                .ifBlank { "document" }
            // Sanitizing maps each disallowed character to "_", so "Отчёт 1/2.pdf" becomes
            // "Отчёт_1_2.pdf". A later document with the same sanitized name overwrites this
            // cached file. The "document" fallback only applies when the original name is empty.
            val file = File(directory, safeName)
            file.writeBytes(document.bytes)
            // The authority is the package name plus ".fileprovider". If the cache subdirectory is
            // not covered by that provider's configured paths, getUriForFile throws.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file,
            )
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = document.mimeType
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TITLE, safeName)
                document.shareText?.takeIf(String::isNotBlank)?.let { text ->
                    putExtra(Intent.EXTRA_TEXT, text)
                }
                // Putting the URI in clipData as well as EXTRA_STREAM lets the read grant flag
                // cover it when the intent passes through the chooser.
                clipData = ClipData.newRawUri(safeName, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // FLAG_ACTIVITY_NEW_TASK is added because the context may not be an Activity.
            context.startActivity(
                Intent.createChooser(shareIntent, "Переслать файл").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}

@Composable
fun rememberTextSharer(): (String) -> Unit {
    val context = LocalContext.current
    return remember(context) {
        { text ->
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            context.startActivity(
                Intent.createChooser(shareIntent, "Переслать сообщение")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}

@Composable
fun rememberDocumentViewer(): (GeneratedDocument) -> Unit {
    val context = LocalContext.current
    // Theme colors can only be read during composition, so they are captured here as ARGB ints.
    // They are also remember keys, so a theme change rebuilds the callback with the new colors.
    val backgroundColor = MaterialTheme.colorScheme.background.toArgb()
    val primaryColor = MaterialTheme.colorScheme.primary.toArgb()
    val secondaryColor = MaterialTheme.colorScheme.secondary.toArgb()
    val textColor = MaterialTheme.colorScheme.onBackground.toArgb()
    return remember(context, backgroundColor, primaryColor, secondaryColor, textColor) {
        { document ->
            val directory = File(context.cacheDir, "generated-documents").apply { mkdirs() }
            // Keep only Latin/Cyrillic letters, digits, dot, underscore and dash in the cached file name
            val safeName = document.fileName
                .replace(Regex("[^A-Za-zА-Яа-яЁё0-9._-]"), "_")
                .take(160)
                .ifBlank { "commercial-proposal" }
            val file = File(directory, safeName)
            file.writeBytes(document.bytes)
            // A file counts as a PDF if either its MIME type or its sanitized name's extension
            // says so.
            val isPdf = document.mimeType.equals("application/pdf", ignoreCase = true) ||
                safeName.endsWith(".pdf", ignoreCase = true)
            if (isPdf) {
                // PDFs open in the in-app viewer themed with the current color scheme
                val internalIntent = Intent(context, InternalPdfViewerActivity::class.java).apply {
                    // The in-app viewer gets a plain absolute path rather than a content URI,
                    // because it runs in the same app and can read the cache directory directly.
                    putExtra("internal_pdf_file_path", file.absolutePath)
                    putExtra("internal_pdf_file_name", safeName)
                    putExtra("internal_pdf_background_color", backgroundColor)
                    putExtra("internal_pdf_primary_color", primaryColor)
                    putExtra("internal_pdf_secondary_color", secondaryColor)
                    putExtra("internal_pdf_text_color", textColor)
                }
                context.startActivity(internalIntent)
            } else {
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    file,
                )
                val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, document.mimeType)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // Fall back to a share chooser when no app can view the file
                runCatching { context.startActivity(viewIntent) }.onFailure {
                    // The fallback chooser reuses the same URI and MIME type. Only the viewing
                    // attempt is caught, so a failure here is not handled.
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = document.mimeType
                        putExtra(Intent.EXTRA_STREAM, uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    context.startActivity(
                        Intent.createChooser(shareIntent, "Открыть файл")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }
        }
    }
}

@Composable
fun rememberDocumentSaver(): (GeneratedDocument) -> Unit {
    val context = LocalContext.current
    // Holds the document between launching the picker and its result, also over a recreated
    // activity. It is cleared first, so each result consumes at most one document.
    val pendingDocument = rememberSaveable(saver = pendingDocumentSaver(context)) {
        mutableStateOf<GeneratedDocument?>(null)
    }
    // The picker result arrives here. A cancelled picker yields a null uri, and the pending
    // document is still cleared.
    val launcher = rememberLauncherForActivityResult(SaveDocumentContract()) { uri: Uri? ->
        val document = pendingDocument.value
        pendingDocument.value = null
        if (uri != null && document != null) {
            // A failed write leaves the file unsaved instead of crashing the app.
            runCatching {
                // A null stream becomes an exception, which runCatching then swallows like any
                // write failure.
                val output = context.contentResolver.openOutputStream(uri)
                    ?: error("Не удалось сохранить файл")
                output.use { it.write(document.bytes) }
            }
        }
    }
    // Keyed on the launcher, so the returned callback always launches the current registration.
    return remember(launcher) {
        { document ->
            pendingDocument.value = document
            // The pair order (name, then MIME type) matches how SaveDocumentContract reads its
            // input.
            launcher.launch(document.fileName to document.mimeType)
        }
    }
}

/** Saves a pending document as a cache file's path with its name and type, not its bytes. */
private fun pendingDocumentSaver(context: Context) = Saver<MutableState<GeneratedDocument?>, List<String>>(
    save = { state ->
        state.value?.let { document ->
            val file = File(context.cacheDir, "pending-document").apply { writeBytes(document.bytes) }
            // The list order must match the destructuring in restore. A null state saves nothing.
            // Every pending document reuses the single "pending-document" cache file, and if that
            // file can't be read on restore, the pending document becomes null.
            listOf(file.absolutePath, document.fileName, document.mimeType)
        }
    },
    restore = { (path, fileName, mimeType) ->
        mutableStateOf(runCatching { GeneratedDocument(File(path).readBytes(), fileName, mimeType) }.getOrNull())
    },
)

/** Asks where to save a new document: input is the suggested file name and the MIME type. */
class SaveDocumentContract : ActivityResultContract<Pair<String, String>, Uri?>() {
    override fun createIntent(context: Context, input: Pair<String, String>): Intent =
        Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(input.second)
            .putExtra(Intent.EXTRA_TITLE, input.first)

    // Returns null when the user cancels or when no data URI comes back.
    override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
        intent?.data?.takeIf { resultCode == Activity.RESULT_OK }
}
