/*
 * Shows a PDF from a local file path in a full-screen Compose viewer, one page at a time. The
 * activity reads the path, the title and four ARGB colours from its intent extras, builds a
 * Material colour scheme from them and passes everything to InternalPdfViewerScreen. The screen
 * opens the document once per path and renders the current page to a bitmap off the main thread.
 * It also lets the user pinch to zoom, drag to pan and step between pages.
 */
package com.norvitra.rmk.employee

import android.graphics.Bitmap
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Callers start it with an intent that carries the companion's EXTRA_ keys; only EXTRA_FILE_PATH
 * is required, because every other extra has a fallback.
 */
class InternalPdfViewerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The path must be present, non-blank and name an existing regular file; otherwise the
        // activity closes at once, and the return below keeps setContent from running with a null
        // path.
        val filePath = intent.getStringExtra(EXTRA_FILE_PATH)
            ?.takeIf(String::isNotBlank)
            ?.takeIf { path -> File(path).isFile }
        if (filePath == null) {
            finish()
            return
        }
        // A missing or blank name falls back to a fixed label, which is shown under the toolbar
        // title.
        val title = intent.getStringExtra(EXTRA_FILE_NAME)
            .orEmpty()
            .ifBlank { "Документ PDF" }
        // Each colour extra is an ARGB Int wrapped by Color(Int); when an extra is absent, the
        // matching companion default is used.
        val background = Color(intent.getIntExtra(EXTRA_BACKGROUND_COLOR, DEFAULT_BACKGROUND))
        val primary = Color(intent.getIntExtra(EXTRA_PRIMARY_COLOR, DEFAULT_PRIMARY))
        val secondary = Color(intent.getIntExtra(EXTRA_SECONDARY_COLOR, DEFAULT_SECONDARY))
        val text = Color(intent.getIntExtra(EXTRA_TEXT_COLOR, DEFAULT_TEXT))
        // Light or dark base scheme depending on how bright the background is
        val baseScheme = if (background.luminance() > 0.5f) {
            lightColorScheme()
        } else {
            darkColorScheme()
        }
        // Only the listed roles are overridden, so every other role keeps the light or dark
        // default; surface and onSurface mirror background and text.
        val colorScheme = baseScheme.copy(
            primary = primary,
            secondary = secondary,
            background = background,
            onBackground = text,
            surface = background,
            onSurface = text,
        )

        // Drawing edge to edge puts content under the system bars, and the screen compensates with
        // statusBarsPadding and navigationBarsPadding.
        enableEdgeToEdge()
        setContent {
            MaterialTheme(colorScheme = colorScheme) {
                // onClose is bound to finish, so the close button ends the activity.
                InternalPdfViewerScreen(
                    file = File(filePath),
                    fileName = title,
                    background = background,
                    primary = primary,
                    secondary = secondary,
                    textColor = text,
                    onClose = ::finish,
                )
            }
        }
    }

    /**
     * These keys are the contract with the code that launches this activity, so renaming one means
     * that extra is no longer read.
     */
    companion object {
        const val EXTRA_FILE_PATH = "internal_pdf_file_path"
        const val EXTRA_FILE_NAME = "internal_pdf_file_name"
        const val EXTRA_BACKGROUND_COLOR = "internal_pdf_background_color"
        const val EXTRA_PRIMARY_COLOR = "internal_pdf_primary_color"
        const val EXTRA_SECONDARY_COLOR = "internal_pdf_secondary_color"
        const val EXTRA_TEXT_COLOR = "internal_pdf_text_color"

        /**
         * The hex literals exceed Int range because of the alpha byte, so they are Longs; toInt
         * keeps the same 32-bit ARGB pattern.
         */
        private const val DEFAULT_BACKGROUND = 0xFFF5F8FA.toInt()
        private const val DEFAULT_PRIMARY = 0xFF008FC9.toInt()
        private const val DEFAULT_SECONDARY = 0xFF7ABF45.toInt()
        private const val DEFAULT_TEXT = 0xFF172433.toInt()
    }
}

/**
 * Owns all viewer state. Every remembered value is keyed on the absolute path, so a different file
 * reopens the document and resets the page, bitmap, error, zoom and pan.
 */
@Composable
private fun InternalPdfViewerScreen(
    file: File,
    fileName: String,
    background: Color,
    primary: Color,
    secondary: Color,
    textColor: Color,
    onClose: () -> Unit,
) {
    // runCatching stops a failure in the AndroidPdfDocument constructor from crashing composition;
    // the captured exception's message is shown in the error branch below.
    val documentResult = remember(file.absolutePath) { runCatching { AndroidPdfDocument(file) } }
    val document = documentResult.getOrNull()
    // Closes the document when it changes or when the screen leaves composition; when opening
    // failed the document is null and nothing is closed.
    DisposableEffect(document) { onDispose { document?.close() } }
    val pageIndex = remember(file.absolutePath) { mutableStateOf(0) }
    val pageBitmap = remember(file.absolutePath) { mutableStateOf<Bitmap?>(null) }
    val pageError = remember(file.absolutePath) { mutableStateOf<String?>(null) }
    val zoomScale = remember(file.absolutePath) { mutableFloatStateOf(1f) }
    val panOffset = remember(file.absolutePath) { mutableStateOf(Offset.Zero) }
    // Layout from top to bottom: the toolbar, then the page area, which takes the remaining height
    // through weight(1f), then the navigation row.
    Column(Modifier.fillMaxSize().background(background).statusBarsPadding().navigationBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().background(primary.copy(alpha = 0.14f)).padding(start = 15.dp, top = 8.dp, end = 5.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Просмотр PDF", color = textColor, fontSize = 18.sp, fontWeight = FontWeight.Black)
                Text(fileName, color = textColor.copy(alpha = 0.62f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "Закрыть", tint = textColor) }
        }
        // A failed open or a zero-page document shows only a message. return@Column skips the page
        // area and the navigation row, which would otherwise show a 1 / 0 counter.
        if (document == null || document.pageCount == 0) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(documentResult.exceptionOrNull()?.message ?: "Не удалось прочитать PDF", modifier = Modifier.padding(24.dp), color = textColor) }
            return@Column
        }
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().background(textColor.copy(alpha = 0.06f))) {
            // Render at double the view width, at least 1080 px.
            val renderWidth = (constraints.maxWidth * 2).coerceAtLeast(1080)
            // Reruns whenever the document, page or render width changes, cancelling any render
            // still in progress. Clearing the bitmap and error first brings back the spinner, and
            // zoom and pan return to 1 and zero for the new page. renderPage runs on
            // Dispatchers.IO, and an exception becomes a message instead of a crash. Example: a
            // 720 px wide box renders at 1440 px, while a 400 px box gives 800, which is raised to
            // 1080.
            LaunchedEffect(document, pageIndex.value, renderWidth) {
                pageBitmap.value = null
                pageError.value = null
                zoomScale.floatValue = 1f
                panOffset.value = Offset.Zero
                runCatching { withContext(Dispatchers.IO) { document.renderPage(pageIndex.value, renderWidth) } }
                    .onSuccess { pageBitmap.value = it }
                    .onFailure { pageError.value = it.message ?: "Страница PDF не открылась" }
            }
            val bitmap = pageBitmap.value
            val errorText = pageError.value
            // An error takes precedence over the spinner, and the page is drawn only after
            // rendering has succeeded.
            when {
                errorText != null -> Text(errorText, modifier = Modifier.align(Alignment.Center).padding(24.dp), color = textColor)
                bitmap == null -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = primary)
                else -> Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(bitmap, pageIndex.value) {
                            // pointerInput is keyed on the bitmap and page, so the detector
                            // restarts for each new page. zoom is the factor for one event; it is
                            // multiplied into the stored scale and clamped to 1..4, so 3.5 × 1.5 =
                            // 5.25 becomes 4. At scale 1 the offset is reset, so an unzoomed page
                            // cannot be dragged away; otherwise each drag delta is added to the
                            // current offset.
                            detectTransformGestures { _, pan, zoom, _ ->
                                val nextScale = (zoomScale.floatValue * zoom).coerceIn(1f, 4f)
                                zoomScale.floatValue = nextScale
                                panOffset.value = if (nextScale == 1f) Offset.Zero else panOffset.value + pan
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // A white card with a shadow frames the page whatever the theme colours are.
                    Surface(Modifier.padding(10.dp), shape = RoundedCornerShape(3.dp), color = Color.White, shadowElevation = 8.dp) {
                        // The bitmap is fitted into the card and then scaled and shifted by
                        // graphicsLayer at draw time. Zooming therefore never re-renders, and the
                        // detail visible at 4× depends on the width passed to renderPage.
                        Image(
                            bitmap.asImageBitmap(),
                            contentDescription = "Страница ${pageIndex.value + 1}",
                            modifier = Modifier
                                .fillMaxSize()
                                .graphicsLayer(
                                    scaleX = zoomScale.floatValue,
                                    scaleY = zoomScale.floatValue,
                                    translationX = panOffset.value.x,
                                    translationY = panOffset.value.y,
                                ),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
            }
        }
        // The page controls sit in their own row below the page area, with space spread between
        // them.
        Row(Modifier.fillMaxWidth().background(primary.copy(alpha = 0.11f)).padding(horizontal = 13.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            // Each button is disabled at its end of the document, which keeps pageIndex within
            // 0..pageCount-1; every change restarts the render effect above.
            IconButton(onClick = { pageIndex.value -= 1 }, enabled = pageIndex.value > 0) { Icon(Icons.Default.ChevronLeft, contentDescription = "Предыдущая страница", tint = primary) }
            // A 999 dp corner radius is larger than half the chip's height, which makes the chip
            // pill-shaped.
            Surface(shape = RoundedCornerShape(999.dp), color = secondary.copy(alpha = 0.17f)) {
                // The counter is 1-based, so index 0 of a 5-page document reads 1 / 5.
                Text("${pageIndex.value + 1} / ${document.pageCount}", modifier = Modifier.padding(horizontal = 15.dp, vertical = 7.dp), color = textColor, fontSize = 12.sp, fontWeight = FontWeight.Black)
            }
            // With 5 pages this button disables at index 4, the last valid page.
            IconButton(onClick = { pageIndex.value += 1 }, enabled = pageIndex.value < document.pageCount - 1) { Icon(Icons.Default.ChevronRight, contentDescription = "Следующая страница", tint = primary) }
        }
    }
}
