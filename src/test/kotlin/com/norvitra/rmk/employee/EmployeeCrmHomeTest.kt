/*
 * Checks the employee home screen against the seeded stub data: the preview tabs and their counts,
 * opening a case's chat, unread badges, restoring deferred cases, failure reasons, the kanban, the
 * coordinator's tasks and analytics, and the financial forecast. Each test logs in as Anna or as
 * the coordinator Oleg and then acts through the Compose tree. Some tests change
 * StubServer.shared.state directly to push a message or a failure to the running app. logIn waits
 * for the "Сделки ·" header, so every test starts on a loaded home screen. openPreviewTab finds a
 * tab by its "name ·" prefix, because the count after it changes, as the restore test shows going
 * from "Заявки · 1" to "Заявки · 2".
 */
package com.norvitra.rmk.employee

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import org.junit.Test
import stubs.StubServer
import stubs.jsonOf
import stubs.s

class EmployeeCrmHomeTest : AppTest() {
    private fun logIn(email: String, password: String) {
        compose.logIn(email, password)
        compose.waitForText("Сделки ·", substring = true)
    }

    private fun openPreviewTab(prefix: String) {
        compose.onNodeWithText("$prefix ·", substring = true).performScrollTo().performClick()
    }

    @Test
    fun seededCasesAppearUnderTheirPreviewTabs() {
        logIn("anna.smirnova@norvitra.example", "anna-2026")
        compose.waitForText("Томограф для Медтех")
        compose.onNodeWithText("Мои сделки").assertExists()
        // The home list is scrolled until the group manager's section is in view, since the seeded
        // card checked next lies there.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Менеджер моей группы"))
        compose.onNodeWithText("МРТ для Клиники Север").assertExists()
        // Each tab is opened in turn and recognised by one seeded case or contact that belongs to
        // it.
        openPreviewTab("Завершённые")
        compose.waitForText("ЭКГ для Диагностики")
        openPreviewTab("Без менеджера")
        compose.waitForText("Иван Соколов")
        openPreviewTab("Заявки")
        compose.waitForText("Елена Крылова")
        openPreviewTab("Не состоялись")
        compose.waitForText("Стерилизатор для Медтех")
        openPreviewTab("Отложенный спрос")
        compose.waitForText("Наталья Гусева")
    }

    @Test
    fun aCaseOpensItsChat() {
        logIn("anna.smirnova@norvitra.example", "anna-2026")
        compose.waitForText("Томограф для Медтех")
        compose.onNodeWithText("Томограф для Медтех", substring = true).performClick()
        compose.waitForText("Сделка №000103 · Томограф для Медтех")
        // Back must close the chat: the wait ends only when no node still shows the chat's header.
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.waitWhileLooping { compose.onAllNodesWithText("Сделка №000103 · Томограф для Медтех").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aClientsMessageShowsAsUnreadOnItsCase() {
        logIn("anna.smirnova@norvitra.example", "anna-2026")
        compose.waitForText("Томограф для Медтех")
        val state = StubServer.shared.state
        val case = state.case("case-103")
        // The client's message is appended straight into the case's client room on the stub, with
        // no UI action, so the badge can only come from the app noticing new server events.
        state.append(state.room(case.roomId), case.clientUserId, "m.room.message", jsonOf("msgtype" to "m.text", "body" to "Когда доставка?"))
        // Allows up to 10 seconds for the app to notice the message; a single node must carry both
        // the card title and the text "1".
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText("Томограф для Медтех") and hasText("1")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun restoringADeferredCaseMovesItBackToTheRequests() {
        logIn("anna.smirnova@norvitra.example", "anna-2026")
        // The test starts from one request, so restoring the deferred case should raise this count
        // to 2.
        compose.waitForText("Заявки · 1")
        openPreviewTab("Отложенный спрос")
        compose.waitForText("Вернуть в работу: 01.03.27")
        // The first "Вернуть" is the card's button and opens a confirmation; that dialog's own
        // "Вернуть" is told apart by its dialog ancestor.
        compose.onAllNodesWithText("Вернуть").onFirst().performClick()
        compose.onNode(hasText("Вернуть") and hasAnyAncestor(isDialog())).performClick()
        // The restored case joins the requests and leaves the deferred tab at zero.
        compose.waitForText("Заявки · 2")
        compose.onNodeWithText("Отложенный спрос · 0").assertExists()
    }

    @Test
    fun theReasonOfAFailedCaseIsShown() {
        logIn("anna.smirnova@norvitra.example", "anna-2026")
        openPreviewTab("Не состоялись")
        compose.waitForText("Стерилизатор для Медтех")
        // Tapping "Причина" must bring up the failure reason stored for the seeded failed case.
        compose.onNodeWithText("Причина").performClick()
        compose.waitForText("Клиент выбрал другого поставщика")
    }

    @Test
    fun kanbanShowsTheStagesWithTheirCards() {
        logIn("anna.smirnova@norvitra.example", "anna-2026")
        // The "Инструменты" button opens the kanban; the checks cover stage titles and cards from
        // more than one stage.
        compose.onNodeWithContentDescription("Инструменты").performClick()
        compose.waitForText("Сбор первичной информации о контрагенте")
        compose.waitForText("Иван Соколов")
        compose.onNodeWithText("Елена Крылова").assertExists()
        compose.onNodeWithText("Подбор оборудования").assertExists()
        compose.onNodeWithText("МРТ для Клиники Север").assertExists()
    }

    @Test
    fun theTasksListShowsTheCoordinatorsTasksAndOpensATasksCase() {
        logIn("oleg.kuznetsov@norvitra.example", "oleg-2026")
        compose.onNodeWithContentDescription("Задачи и аналитика").performClick()
        // Tapping the task must open the case it names, lead №000101.
        compose.waitForText("Назначьте менеджера по заявке №101")
        compose.onNodeWithText("Назначьте менеджера по заявке №101").performClick()
        compose.waitForText("Лид №000101")
    }

    @Test
    fun theCoordinatorGivesAContractorAnotherManager() {
        logIn("oleg.kuznetsov@norvitra.example", "oleg-2026")
        compose.onNodeWithContentDescription("Задачи и аналитика").performClick()
        compose.onNodeWithText("Аналитика").performClick()
        compose.onNodeWithText("Контрагенты").performClick()
        compose.waitForText("ООО \"Медтех\"")
        // Picking Dmitry has no confirm step here; the wait ends once the stub's contractor with
        // this INN lists emp-dmitry as its manager.
        compose.onNodeWithText("ООО \"Медтех\"").performClick()
        compose.waitForText("Сейчас: Анна Смирнова")
        compose.waitForText("Дмитрий Орлов")
        compose.onNodeWithText("Дмитрий Орлов").performClick()
        compose.waitWhileLooping { StubServer.shared.state.contractors.first { it.s("inn") == "7701234567" }.s("manager_account_id") == "emp-dmitry" }
    }

    @Test
    fun coordinatorAnalyticsShowsTheManagersFigures() {
        logIn("oleg.kuznetsov@norvitra.example", "oleg-2026")
        compose.onNodeWithContentDescription("Задачи и аналитика").performClick()
        compose.onNodeWithText("Аналитика").performClick()
        // The coordinator summary must read 2 contractors and 3 deals from the seeded data.
        compose.waitForText("Контрагентов: 2 · Сделок: 3", substring = true)
        // Opening Anna's figures narrows the contractors to hers, so "ООО \"Медтех\"" is listed
        // and "АО \"Клиника Север\"" is not.
        compose.onNodeWithText("Анна Смирнова").performClick()
        compose.waitForText("Менеджер: Анна Смирнова")
        compose.onNodeWithText("ООО \"Медтех\"").assertExists()
        compose.onNodeWithText("АО \"Клиника Север\"").assertDoesNotExist()
    }

    @Test
    fun financialAnalyticsConvertsTheForecastAndShowsAFailedLoad() {
        logIn("anna.smirnova@norvitra.example", "anna-2026")
        compose.onNodeWithContentDescription("Задачи и аналитика").performClick()
        compose.onNodeWithText("Аналитика").performClick()
        // Both figures are exact strings from the seeded forecast, digit grouping and decimal
        // comma included; tapping USD switches the displayed currency.
        compose.waitForText("Ожидается: 119 025 000 ₽")
        compose.onNodeWithText("USD").performClick()
        compose.waitForText("Ожидается: 1 286 756,76 $")

        // Closing and reopening the analytics makes the screen load again after the failure below
        // is set.
        compose.onNodeWithContentDescription("Закрыть").performClick()
        // Registers status 503 with this message for the financial analytics path, so the reopened
        // screen's new load fails with that text.
        StubServer.shared.state.failures["/employees/analytics/financial"] = 503 to "Аналитика временно недоступна"
        compose.onNodeWithContentDescription("Задачи и аналитика").performClick()
        compose.onNodeWithText("Аналитика").performClick()
        compose.waitForText("Аналитика временно недоступна")
        // A figure that was never loaded is not shown.
        compose.onNodeWithText("Ожидается", substring = true).assertDoesNotExist()
    }
}
