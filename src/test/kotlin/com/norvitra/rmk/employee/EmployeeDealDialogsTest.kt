package com.norvitra.rmk.employee

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StubServer
import stubs.s

@RunWith(AndroidJUnit4::class)
class EmployeeDealDialogsTest {
    @get:Rule
    val compose = appComposeRule()

    private val deal get() = StubServer.shared.state.case("case-103")

    @Before
    fun setUp() {
        StubServer.shared.reset()
        passSpeechOnboarding()
    }

    /** Anna opens the deal "Томограф для Медтех" and picks an entry of its actions menu. */
    private fun openDealAction(action: String) {
        compose.logIn("anna.smirnova@norvitra.example", "anna-2026")
        compose.waitForText("Томограф для Медтех")
        compose.onNodeWithText("Томограф для Медтех", substring = true).performClick()
        compose.waitForText("Сделка №000103 · Томограф для Медтех")
        compose.onNodeWithContentDescription("Действия").performClick()
        compose.onNodeWithText(action).performClick()
    }

    private fun dialogNode(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun thePipelineShowsTheStagesAndSavesAStageChange() {
        openDealAction("Этапы сделки")
        compose.waitForText("● Коммерческое предложение")
        compose.onNodeWithText("✓ Подбор оборудования").assertExists()
        compose.onNodeWithText("○ Договор").performClick()
        compose.waitForText("● Договор")
        assertEquals("stage-contract", (deal.deal as JsonObject).s("stage_id"))
    }

    @Test
    fun aDealIsRenamed() {
        openDealAction("Переименовать сделку")
        compose.onNode(hasSetTextAction()).performTextReplacement("Томограф для Медтех, второй")
        dialogNode("Сохранить").performClick()
        compose.waitForText("Сделка №000103 · Томограф для Медтех, второй")
    }

    @Test
    fun aMemberIsAddedAndRemoved() {
        openDealAction("Участники сделки")
        compose.waitForText("Анна Смирнова (вы)")
        compose.onNodeWithText("Добавить").performClick()
        compose.onNodeWithText("+ Мария Иванова").performClick()
        compose.waitForText("Мария Иванова")
        compose.onAllNodesWithText("Убрать").assertCountEquals(1)
        compose.onNodeWithText("Убрать").performClick()
        compose.waitForText("Убрать Мария Иванова из чата сделки?")
        compose.onAllNodesWithText("Убрать").onLast().performClick()
        compose.waitWhileLooping { compose.onAllNodesWithText("Мария Иванова").fetchSemanticsNodes().isEmpty() }
        assertEquals(false, StubServer.shared.state.room(deal.employeeRoomId!!).members.any { it.contains("emp-maria") })
    }

    @Test
    fun theCaseCardSavesAnEdit() {
        openDealAction("Карточка")
        compose.waitForText("Павел Зуев")
        compose.onNode(hasSetTextAction() and hasText("Заметки")).performTextReplacement("Перезвонить в пятницу")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitWhileLooping { (deal.data["card"] as? JsonObject)?.get("notes")?.toString() == "\"Перезвонить в пятницу\"" }
    }

    @Test
    fun anOutcomeMovesTheDealToItsTab() {
        openDealAction("Итог")
        compose.onNodeWithText("Сделка не состоялась").performClick()
        compose.onNode(hasSetTextAction() and hasText("Причина")).performTextReplacement("Выбрали другого поставщика")
        compose.onNodeWithText("ОК").performClick()
        compose.waitForText("Не состоялись · 2")
        assertEquals("failed", deal.data.s("archive_kind"))
    }
}
