/*
 * Tests InternalPdfViewerActivity, which gets a file path and name as intent extras, under
 * Robolectric, where PdfRenderer is shadowed by ShadowPdfRenderer reading page count and sizes
 * from the PDF's text. One test checks the viewer finishes at once when the file is missing; the
 * other pages through a two-page PDF and then checks that a file that is not a PDF gets an error
 * message.
 */
package com.norvitra.rmk.employee

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class InternalPdfViewerActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The name extra is the last segment of the path, for example "file.pdf" for
     * "/no/such/file.pdf".
     */
    private fun viewerIntent(path: String) = Intent(ApplicationProvider.getApplicationContext(), InternalPdfViewerActivity::class.java)
        .putExtra(InternalPdfViewerActivity.EXTRA_FILE_PATH, path)
        .putExtra(InternalPdfViewerActivity.EXTRA_FILE_NAME, File(path).name)

    @Test
    fun theViewerClosesAtOnceWithoutItsFile() {
        // Running create alone is enough: the activity must already be finishing when onCreate
        // returns.
        Robolectric.buildActivity(InternalPdfViewerActivity::class.java, viewerIntent("/no/such/file.pdf")).use { controller ->
            assertTrue(controller.create().get().isFinishing)
        }
    }

    @Test
    fun theViewerPagesThroughAPdfAndRefusesAnotherFile() {
        // The second page takes its own size, the first the page tree's.
        val pdf = File.createTempFile("two-pages", ".pdf").apply {
            // The shadow needs only the %PDF- header, objects split at endobj and their MediaBox
            // entries, so no xref table is written; page 3 inherits 595 by 842 and page 4 is 842
            // by 595.
            writeText(
                "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n" +
                    "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 595 842] >> endobj\n" +
                    "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 842 595] >> endobj\n" +
                    "trailer << /Root 1 0 R >>\n%%EOF\n",
            )
        }
        ActivityScenario.launch<InternalPdfViewerActivity>(viewerIntent(pdf.path)).use {
            // The counter reads current page / total; a page is drawn once its image, described as
            // Страница plus its number, is in the tree.
            compose.waitForText("1 / 2")
            compose.waitWhileLooping { compose.onAllNodesWithContentDescription("Страница 1").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Следующая страница").performClick()
            compose.waitForText("2 / 2")
            compose.waitWhileLooping { compose.onAllNodesWithContentDescription("Страница 2").fetchSemanticsNodes().isNotEmpty() }
        }
        // A .pdf name with other content: the shadow throws IOException when the %PDF- header is
        // missing, and the viewer must show its error text.
        val notPdf = File.createTempFile("notes", ".pdf").apply { writeText("Не PDF") }
        ActivityScenario.launch<InternalPdfViewerActivity>(viewerIntent(notPdf.path)).use {
            compose.waitForText("Не удалось прочитать PDF")
        }
    }
}
