/*
 * Tests the settings drawer as Anna: saving full name and phone through the stub CRM, changing the
 * photo, and keeping a theme preset across an activity restart. Each test first calls
 * openSettingsAsAnna, which waits for the deals header before pressing Настройки and for the
 * Цветовая схема section once the drawer is open. The name and phone edits are checked both on
 * screen and in the stub server's stored employee record.
 */
package com.norvitra.rmk.employee

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.StubServer

class EmployeeSettingsTest : AppTest() {
    private fun openSettingsAsAnna() {
        compose.logIn("anna.smirnova@norvitra.example", "anna-2026")
        compose.waitForText("Сделки ·", substring = true)
        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.waitForText("Цветовая схема")
    }

    @Test
    fun fullNameAndPhoneAreSavedThroughTheCrmAndShownAgain() {
        openSettingsAsAnna()
        // The first Изменить button edits the name; the second, used further down, edits the
        // phone.
        compose.onAllNodesWithText("Изменить").onFirst().performClick()
        // A single word is refused with a validation message and nothing is saved.
        compose.onNodeWithText("Фамилия Имя Отчество").performTextReplacement("Анна")
        compose.onNodeWithText("Сохранить ФИО").performScrollTo().performClick()
        compose.waitForText("Введите фамилию и имя буквами")
        // The doubled space must be collapsed: both the shown and the stored name read "Анна
        // Петрова".
        compose.onNodeWithText("Фамилия Имя Отчество").performTextReplacement("Анна  Петрова")
        compose.onNodeWithText("Сохранить ФИО").performScrollTo().performClick()
        compose.waitForText("Анна Петрова")

        compose.onAllNodesWithText("Изменить")[1].performScrollTo().performClick()
        val phoneField = compose.onNode(hasSetTextAction() and hasText("Телефон"))
        phoneField.performTextClearance()
        "9165554433".forEach { phoneField.performTextInput("$it") }
        compose.onNodeWithText("Сохранить телефон").performScrollTo().performClick()
        // The save button disappearing means the editor closed, so the formatted number is then
        // looked for in the read-only view.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Сохранить телефон").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("+7 (916) 555-44-33")
        val stored = StubServer.shared.state.employee("emp-anna")
        assertEquals("Анна Петрова", stored.fullName)
        assertEquals("79165554433", stored.phone)
    }

    @Test
    fun aNewPhotoShowsInTheHeaderInsteadOfTheInitials() {
        openSettingsAsAnna()
        // Before any photo the header shows the initials АС.
        compose.onNodeWithText("АС").assertExists()
        compose.onNodeWithText("Сменить фото").performClick()
        // pickGalleryImage answers the gallery request the app just started with a 64 by 48 PNG.
        compose.pickGalleryImage()
        compose.waitForText("Фото обновлено")
        // The initials vanish once the uploaded photo replaces them; waitWhileLooping lets delayed
        // work on the main looper run meanwhile.
        compose.waitWhileLooping { compose.onAllNodesWithText("АС").fetchSemanticsNodes().isEmpty() }

        // Closed and opened again, the drawer loads the photo from the homeserver.
        compose.onRoot().performTouchInput { click(centerLeft + Offset(4f, 0f)) }
        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.waitForText("Цветовая схема")
        compose.waitWhileLooping { compose.onAllNodesWithText("АС").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aChosenThemePresetIsKeptAcrossARestart() {
        openSettingsAsAnna()
        compose.onNodeWithText("Тёмная 1").performScrollTo().performClick()
        // A chosen preset carries a check mark among its texts, so the node must match both
        // "Тёмная 1" and "✓".
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Тёмная 1") and hasText("✓")).fetchSemanticsNodes().isNotEmpty() }

        // After recreate the test logs in again and the mark must still be set, so the choice is
        // kept outside the activity.
        compose.activityRule.scenario.recreate()
        openSettingsAsAnna()
        compose.onNode(hasText("Тёмная 1") and hasText("✓")).assertExists()
    }
}
