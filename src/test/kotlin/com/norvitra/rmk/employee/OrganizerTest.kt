package com.norvitra.rmk.employee

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OrganizerTest : AppTest() {
    @Test
    fun theCalendarDrawsWhileTheDaysTasksTakeItsHeight() {
        compose.logIn("anna.smirnova@norvitra.example", "anna-2026")
        compose.waitForText("Органайзер")
        compose.openTab("Органайзер")
        listOf("Позвонить поставщику", "Сверить счета", "Отчёт за неделю").forEach { task ->
            compose.onNodeWithText("Что нужно сделать").performTextInput(task)
            compose.onNodeWithText("Создать").performClick()
            compose.waitForText(task)
        }
        compose.drawScreen()
    }
}
