package com.norvitra.rmk.employee

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoginScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheLoginScreen() {
        compose.onNodeWithText("Вход для сотрудников").assertIsDisplayed()
        compose.onNodeWithText("Корпоративная почта").assertIsDisplayed()
    }

    @Test
    fun partialEmailIsRejectedBeforeAnyRequest() {
        compose.onNodeWithText("Корпоративная почта").performTextInput("ivan@norvitra")
        compose.onNodeWithText("Пароль").performTextInput("secret")
        compose.onNodeWithText("Войти").performClick()
        compose.waitUntil(5_000) {
            compose.onAllNodesWithText("Введите корпоративную почту полностью").fetchSemanticsNodes().isNotEmpty()
        }
    }
}
