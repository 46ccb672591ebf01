// Stand-in for the platform's PDF renderer (android.graphics.pdf.PdfRenderer and its Page), which
// does not run under Robolectric: Robolectric shadows, registered in robolectric.properties, for
// the tests and README's start. The page count and each page's size are read from the PDF itself
// (its page objects and their MediaBox); a page renders as plain white. Not a PDF: IOException.
package stubs

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var renderer: PdfRenderer

    /** Each page's width and height in points. */
    internal var pageSizes: List<Pair<Int, Int>> = emptyList()

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // Read from the descriptor as it is; its owner closes it.
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException()
        val mediaBox = Regex("""/MediaBox\s*\[\s*([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s*]""")
        fun size(box: MatchResult) = box.groupValues.drop(1).map { it.toDouble() }.let { (x0, y0, x1, y1) -> (x1 - x0).toInt() to (y1 - y0).toInt() }
        // A page without its own MediaBox inherits the page tree's.
        val inherited = mediaBox.find(text)?.let(::size) ?: (612 to 792)
        pageSizes = text.split("endobj")
            .filter { Regex("""/Type\s*/Page(?![a-zA-Z])""").containsMatchIn(it) }
            .map { page -> mediaBox.find(page)?.let(::size) ?: inherited }
    }

    @Implementation
    protected fun getPageCount(): Int = pageSizes.size

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        if (index !in pageSizes.indices) throw IllegalArgumentException("Invalid page index")
        return Shadow.newInstance(PdfRenderer.Page::class.java, arrayOf(PdfRenderer::class.java, Int::class.javaPrimitiveType), arrayOf(renderer, index))
    }

    @Implementation
    protected fun close() = Unit
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private var index = 0
    private var size = 0 to 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        this.index = index
        size = Shadow.extract<ShadowPdfRenderer>(renderer).pageSizes[index]
    }

    @Implementation
    protected fun getIndex(): Int = index

    @Implementation
    protected fun getWidth(): Int = size.first

    @Implementation
    protected fun getHeight(): Int = size.second

    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) = destination.eraseColor(Color.WHITE)

    @Implementation
    protected fun close() = Unit
}
