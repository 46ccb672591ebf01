/*
 * Launches MainActivity under Robolectric with native graphics, prints the stub's URL and every
 * text in the first screen, then saves a PNG of the window. The texts come from a depth-first walk
 * of the unmerged semantics tree, field values first with a "[field]" prefix.
 */
package com.norvitra.rmk.employee

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

/**
 * README's start command (not a test: surefire does not pick it up): starts the stub server, launches
 * MainActivity under Robolectric, prints the texts on screen and writes target/start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        println("== Stub CRM and Matrix homeserver: ${StubServer.shared.url}")
        compose.waitForIdle()
        // The unmerged tree keeps each child's own texts instead of folding them into the parent's
        // merged node.
        val root = compose.onRoot(useUnmergedTree = true)
        println("== On screen ==")
        printTexts(root.fetchSemanticsNode())
        val png = File("target/start.png")
        // Quality 100 has no effect on PNG, which is lossless.
        png.outputStream().use { compose.drawScreen().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screenshot: ${png.absolutePath}")
    }

    private fun printTexts(node: SemanticsNode) {
        // An editable field's value comes first, then any plain texts of the same node, then its
        // children in order.
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[field] $it") }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it) }
        node.children.forEach(::printTexts)
    }
}
