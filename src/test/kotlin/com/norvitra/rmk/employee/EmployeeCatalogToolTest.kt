package com.norvitra.rmk.employee

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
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
class EmployeeCatalogToolTest {
    @get:Rule
    val compose = appComposeRule()

    @Before
    fun setUp() {
        StubServer.shared.reset()
        passSpeechOnboarding()
    }

    private fun openCatalog() {
        compose.logIn("anna.smirnova@norvitra.example", "anna-2026")
        compose.waitForText("Сделки ·", substring = true)
        compose.onNodeWithContentDescription("Инструменты").performClick()
        compose.onNodeWithText("Каталог").performClick()
        compose.waitForText("УЗИ-сканер Vista 7")
    }

    @Test
    fun sectionsSearchAndAProductsDetails() {
        openCatalog()
        compose.onNodeWithText("УЗИ-сканер Vista 3").assertExists()
        compose.onNodeWithText("Лаборатория · 1").performClick()
        compose.waitForText("Пробирки 5 мл")
        compose.onNodeWithText("УЗИ-сканер Vista 7").assertDoesNotExist()

        compose.onNode(hasSetTextAction()).performTextInput("vista 3")
        compose.waitForText("УЗИ-сканер Vista 3")
        compose.onNodeWithText("Пробирки 5 мл").assertDoesNotExist()
        compose.onNodeWithText("Товаров: 1").assertExists()

        compose.onNodeWithText("Диагностика · 3").performClick()
        compose.waitForText("УЗИ-сканер Vista 7")
        compose.onNodeWithText("УЗИ-сканер Vista 7").performClick()
        compose.waitForText("Ультразвуковой сканер Vista 7")
        compose.onNodeWithText("85 кг").assertExists()
    }

    @Test
    fun aNewProductIsSavedIntoTheChosenSection() {
        openCatalog()
        compose.onNodeWithText("Добавить товар").performClick()
        compose.onNode(hasSetTextAction() and hasText("Название")).performTextInput("Пробирки 10 мл")
        compose.onNodeWithText("Раздел: Диагностика").performClick()
        compose.onNodeWithText("Лаборатория").performClick()
        compose.onNodeWithText("Раздел: Лаборатория").assertExists()
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Новый товар")).fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Пробирки 10 мл")
        compose.onNodeWithText("Пробирки 5 мл").assertExists()
        compose.waitForText("Лаборатория · 2")
    }
}
