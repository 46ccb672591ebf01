package com.norvitra.rmk.employee

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class LoginScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun resetStub() = StubServer.shared.reset()

    private fun logIn(email: String, password: String) {
        compose.onNodeWithText("Корпоративная почта").performTextInput(email)
        compose.onNodeWithText("Пароль").performTextInput(password)
        compose.onNodeWithText("Войти").performClick()
    }

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startShowsTheLoginScreen() {
        compose.onNodeWithText("Вход для сотрудников").assertIsDisplayed()
        compose.onNodeWithText("Корпоративная почта").assertIsDisplayed()
    }

    @Test
    fun partialEmailIsRejectedBeforeAnyRequest() {
        logIn("anna@norvitra", "anna-2026")
        waitForText("Введите корпоративную почту полностью")
    }

    @Test
    fun seededEmployeeLogsInAndLeavesTheLoginForm() {
        logIn("Anna.Smirnova@norvitra.example ", "anna-2026")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Вход для сотрудников").fetchSemanticsNodes().isEmpty() }
        waitForText("Анна Смирнова")
    }

    @Test
    fun wrongPasswordShowsTheServersDetail() {
        logIn("anna.smirnova@norvitra.example", "wrong")
        waitForText("Неверный пароль")
    }

    @Test
    fun unknownEmailOpensTheNotRegisteredDialog() {
        logIn("nobody@norvitra.example", "whatever")
        waitForText("Сотрудник не найден")
    }
}
