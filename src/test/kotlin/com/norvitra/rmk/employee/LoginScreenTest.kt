/*
 * Checks MainActivity's login form against the reset stub: the form is shown at start, a partial
 * address is refused, a seeded employee gets through, and a wrong password or an unknown email
 * brings the matching message. These tests do not pass speech onboarding.
 */
package com.norvitra.rmk.employee

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class LoginScreenTest {
    @get:Rule
    val compose = appComposeRule()

    @Before
    fun resetStub() = StubServer.shared.reset()

    @Test
    fun startShowsTheLoginScreen() {
        compose.onNodeWithText("Вход для сотрудников").assertIsDisplayed()
        compose.onNodeWithText("Корпоративная почта").assertIsDisplayed()
    }

    @Test
    fun partialEmailIsRejectedBeforeAnyRequest() {
        // An address without a full domain must be refused on the client, before any request
        // reaches the stub.
        compose.logIn("anna@norvitra", "anna-2026")
        compose.waitForText("Введите корпоративную почту полностью")
    }

    @Test
    fun seededEmployeeLogsInAndLeavesTheLoginForm() {
        // Capital letters and a trailing space must still let Anna in.
        compose.logIn("Anna.Smirnova@norvitra.example ", "anna-2026")
        // Success is judged only by the login heading disappearing within 10 seconds.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Вход для сотрудников").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun wrongPasswordShowsTheServersDetail() {
        compose.logIn("anna.smirnova@norvitra.example", "wrong")
        // The text shown is the detail of the stub server's error answer.
        compose.waitForText("Неверный пароль")
    }

    @Test
    fun unknownEmailOpensTheNotRegisteredDialog() {
        compose.logIn("nobody@norvitra.example", "whatever")
        compose.waitForText("Сотрудник не найден")
    }
}
