/*
 * Compose UI tests of the contractors tool, run against the shared stub server. Each test signs
 * in, opens the tool from the tools menu and waits for a known INN line before it acts on the
 * list. Checks are made both on screen and in the stub's stored contractors, so a test passes only
 * when the app's request actually changed server state. The helpers look up a stored contractor by
 * its INN and scroll the company list to a card by its text.
 */
package com.norvitra.rmk.employee

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.StubServer
import stubs.s
import stubs.sOrNull

class ContractorsToolTest : AppTest() {
    /**
     * first throws NoSuchElementException when the stub holds no contractor with this INN, which
     * fails the test.
     */
    private fun stubContractor(inn: String) = StubServer.shared.state.contractors.first { it.s("inn") == inn }

    /**
     * Waiting for the deals heading lets sign-in finish before the tools menu is clicked. The
     * final wait for a known INN line marks the contractor list as loaded.
     */
    private fun openContractors() {
        compose.logIn("anna.smirnova@norvitra.example", "anna-2026")
        compose.waitForText("Сделки ·", substring = true)
        compose.onNodeWithContentDescription("Инструменты").performClick()
        compose.onNodeWithText("Контрагенты").performClick()
        compose.waitForText("ИНН 7809876543")
    }

    /** Scrolls the company list to the card with this text. */
    private fun scrollTo(text: String) =
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("ИНН ", substring = true))).performScrollToNode(hasText(text))

    @Test
    fun theListShowsTheCompaniesAndFiltersByManager() {
        openContractors()
        compose.onNodeWithText("АО \"Клиника Север\"").assertExists()
        scrollTo("ООО \"Уралмед\"")
        compose.onNodeWithText("Новый контрагент").assertExists()
        // The counter starts at 1 here. The assignment test below expects the same counter to drop
        // to 0.
        compose.waitForText("Без менеджера: 1")
        compose.onNodeWithText("Менеджер: все ▾").performClick()
        compose.onNodeWithText("Дмитрий Орлов").performClick()
        // Waits until the company hidden by the manager filter is gone. Only then are the
        // remaining cards checked, and the negative check on the next lines is not left to timing.
        compose.waitWhileLooping { compose.onAllNodesWithText("ООО \"Уралмед\"").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("АО \"Клиника Север\"")
        compose.onNodeWithText("ООО \"Медтех\"").assertDoesNotExist()
        // The contact's chat opens from the card.
        compose.onNodeWithText("Чат: Сергей Белов").performClick()
        // The hold-to-talk hint is used as the sign that the contact's chat screen is now showing.
        compose.waitForText("Удерживайте, чтобы говорить")
    }

    @Test
    fun aManagerIsAssignedAndAnEditIsSaved() {
        openContractors()
        scrollTo("ООО \"Уралмед\"")
        compose.onNodeWithText("Назначить менеджера").performClick()
        compose.onNodeWithText("Дмитрий Орлов").performClick()
        compose.waitForText("Контрагент распределён: Дмитрий Орлов")
        compose.waitForText("Без менеджера: 0")
        // The assignment must also be stored in the stub under the chosen manager's account id,
        // not only announced on screen.
        assertEquals("emp-dmitry", stubContractor("6601987654").s("manager_account_id"))

        scrollTo("АО \"Клиника Север\"")
        compose.onAllNodesWithContentDescription("Редактировать контрагента").onFirst().performClick()
        compose.onNode(hasSetTextAction() and hasText("Телефон")).performTextReplacement("74950000000")
        // Limiting the click to a node inside a dialog picks the dialog's save button, not another
        // node with the same text.
        compose.onNode(hasText("Сохранить") and hasAnyAncestor(isDialog())).performClick()
        // Passes once any stored contractor has the new phone number. The test does not pin which
        // contractor that is.
        compose.waitWhileLooping { StubServer.shared.state.contractors.any { it.sOrNull("phone") == "74950000000" } }
    }

    @Test
    fun aNewContractorIsAddedAfterTheInnPrefill() {
        openContractors()
        compose.onNodeWithContentDescription("Добавить контрагента").performClick()
        // Filling from the INN fetches the company details. Waiting for the address line ensures
        // the prefill has finished before "Добавить" is pressed.
        compose.onNode(hasSetTextAction() and hasText("ИНН")).performTextInput("7812345670")
        compose.onNodeWithText("Заполнить").performClick()
        compose.waitForText("Санкт-Петербург, Невский пр., 10")
        compose.onNodeWithText("Добавить").performClick()
        // Listed once the app has the created company back.
        compose.waitWhileLooping { runCatching { scrollTo("ООО \"Невская диагностика\"") }.isSuccess }
        assertEquals("ООО \"Невская диагностика\"", stubContractor("7812345670").s("legal_name"))
    }
}
