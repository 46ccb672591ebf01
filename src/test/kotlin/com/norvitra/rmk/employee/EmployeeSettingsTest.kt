package com.norvitra.rmk.employee

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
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
        compose.onAllNodesWithText("Изменить").onFirst().performClick()
        compose.onNodeWithText("Фамилия Имя Отчество").performTextReplacement("Анна")
        compose.onNodeWithText("Сохранить ФИО").performScrollTo().performClick()
        compose.waitForText("Введите фамилию и имя буквами")
        compose.onNodeWithText("Фамилия Имя Отчество").performTextReplacement("Анна  Петрова")
        compose.onNodeWithText("Сохранить ФИО").performScrollTo().performClick()
        compose.waitForText("Анна Петрова")

        compose.onAllNodesWithText("Изменить")[1].performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("Телефон")).performTextReplacement("9165554433")
        compose.onNodeWithText("Сохранить телефон").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Сохранить телефон").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("+7 (916) 555-44-33")
        val stored = StubServer.shared.state.employee("emp-anna")
        assertEquals("Анна Петрова", stored.fullName)
        assertEquals("79165554433", stored.phone)
    }

    @Test
    fun aChosenThemePresetIsKeptAcrossARestart() {
        openSettingsAsAnna()
        compose.onNodeWithText("Тёмная 1").performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Тёмная 1") and hasText("✓")).fetchSemanticsNodes().isNotEmpty() }

        compose.activityRule.scenario.recreate()
        openSettingsAsAnna()
        compose.onNode(hasText("Тёмная 1") and hasText("✓")).assertExists()
    }
}
