/*
 * Opens the colleague directory as Anna and checks that it lists others but not her, narrows it to
 * the "Сервис" department, where Oleg drops out, and clears the filter to bring him back. The
 * filter label changes to name the chosen department, so the test waits for that label before
 * checking the narrowed list.
 */
package com.norvitra.rmk.employee

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

class EmployeeDirectoryTest : AppTest() {
    @Test
    fun theDirectoryFiltersColleaguesByDepartment() {
        compose.logIn("anna.smirnova@norvitra.example", "anna-2026")
        compose.waitForText("Сделки ·", substring = true)
        compose.onNodeWithContentDescription("Сотрудники").performClick()
        compose.waitForText("Олег Кузнецов")
        compose.onNodeWithText("Мария Иванова").assertExists()
        compose.onNodeWithText("Анна Смирнова").assertDoesNotExist()

        compose.onNodeWithText("Отдел: все ▾").performClick()
        compose.onNodeWithText("Сервис").performClick()
        compose.waitForText("Отдел: Сервис ▾")
        compose.onNodeWithText("Мария Иванова").assertExists()
        compose.onNodeWithText("Олег Кузнецов").assertDoesNotExist()

        compose.onNodeWithText("Сбросить").performClick()
        compose.waitForText("Олег Кузнецов")
    }
}
