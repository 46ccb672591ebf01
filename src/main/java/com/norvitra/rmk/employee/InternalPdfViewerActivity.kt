package com.norvitra.rmk.employee

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import java.io.File

class InternalPdfViewerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires a non-blank path to an existing regular file; otherwise the activity closes
        // before any UI is set.
        val filePath = intent.getStringExtra(EXTRA_FILE_PATH)
            ?.takeIf(String::isNotBlank)
            ?.takeIf { path -> File(path).isFile }
        if (filePath == null) {
            finish()
            return
        }
        // A missing or blank name falls back to a fixed title.
        val title = intent.getStringExtra(EXTRA_FILE_NAME)
            .orEmpty()
            .ifBlank { "Документ PDF" }
        // Each colour extra is an ARGB int; an absent extra uses the matching default.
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
        // Surface mirrors background and text colours both, so surfaces blend into the page.
        val colorScheme = baseScheme.copy(
            primary = primary,
            secondary = secondary,
            background = background,
            onBackground = text,
            surface = background,
            onSurface = text,
        )

        // Runs before setContent so the viewer draws behind the system bars.
        enableEdgeToEdge()
        setContent {
            MaterialTheme(colorScheme = colorScheme) {
                InternalPdfViewerScreen(
                    file = File(filePath),
                    title = title,
                    background = background,
                    primary = primary,
                    secondary = secondary,
                    text = text,
                    onClose = ::finish,
                )
            }
        }
    }

    companion object {
        const val EXTRA_FILE_PATH = "internal_pdf_file_path"
        const val EXTRA_FILE_NAME = "internal_pdf_file_name"
        const val EXTRA_BACKGROUND_COLOR = "internal_pdf_background_color"
        const val EXTRA_PRIMARY_COLOR = "internal_pdf_primary_color"
        const val EXTRA_SECONDARY_COLOR = "internal_pdf_secondary_color"
        const val EXTRA_TEXT_COLOR = "internal_pdf_text_color"

        /**
         * These exceed Int.MAX_VALUE, so toInt() keeps the same ARGB bits as a negative Int.
         */
        private const val DEFAULT_BACKGROUND = 0xFFF5F8FA.toInt()
        private const val DEFAULT_PRIMARY = 0xFF008FC9.toInt()
        private const val DEFAULT_SECONDARY = 0xFF7ABF45.toInt()
        private const val DEFAULT_TEXT = 0xFF172433.toInt()
    }
}
