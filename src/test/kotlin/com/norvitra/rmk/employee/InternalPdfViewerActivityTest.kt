package com.norvitra.rmk.employee

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class InternalPdfViewerActivityTest {
    @Test
    fun theViewerClosesAtOnceWithoutItsFile() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), InternalPdfViewerActivity::class.java)
            .putExtra(InternalPdfViewerActivity.EXTRA_FILE_PATH, "/no/such/file.pdf")
        Robolectric.buildActivity(InternalPdfViewerActivity::class.java, intent).use { controller ->
            assertTrue(controller.create().get().isFinishing)
        }
    }
}
