package com.norvitra.rmk.employee

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * A PDF file opened for page rendering. PdfRenderer allows one page open at a time, so rendering
 * (from a background thread) and closing share one lock.
 */
class AndroidPdfDocument(file: File) {
    private val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    private val renderer = runCatching { PdfRenderer(descriptor) }.getOrElse {
        descriptor.close()
        throw it
    }
    private var closed = false

    val pageCount: Int get() = synchronized(this) { if (closed) 0 else renderer.pageCount }

    /** The page at index drawn on white, widthPx wide, its height in the page's proportions. */
    fun renderPage(index: Int, widthPx: Int): Bitmap = synchronized(this) {
        check(!closed) { "Документ закрыт" }
        renderer.openPage(index).use { page ->
            val bitmap = Bitmap.createBitmap(widthPx, (widthPx.toLong() * page.height / page.width).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            bitmap
        }
    }

    fun close() = synchronized(this) {
        if (!closed) {
            closed = true
            renderer.close()
            descriptor.close()
        }
    }
}
