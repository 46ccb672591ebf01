/*
 * Exercises the dialogs of a deal's or request's chat. They cover pipeline stages, stage changes,
 * split-off deals, contract generation and its PDF viewer, renaming, members, the case card with
 * contractor checks and the cost calculator. They also cover manager assignment, documents, calls,
 * turning a request into a deal and closing a deal with an outcome. openDealAction opens Anna's
 * deal and one actions-menu entry; openAnnasRequest logs in and opens a client's request from a
 * home tab; openRequestAndChooseDmitry builds on it to pick a manager. Results are checked in the
 * stub server's state through the deal getter, which reads "case-103" afresh on each use.
 * dialogNode matches a label only inside a dialog when the same label also shows behind it.
 */
package com.norvitra.rmk.employee

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Media
import stubs.StubServer
import stubs.jsonOf
import stubs.s

class EmployeeDealDialogsTest : AppTest() {
    private val deal get() = StubServer.shared.state.case("case-103")

    /** Anna opens the deal "Томограф для Медтех" and picks an entry of its actions menu. */
    private fun openDealAction(action: String) {
        compose.openAnnasDeal()
        compose.chatMenu(action)
    }

    /** Anna opens the client's request from its home tab, and its chat. */
    private fun openAnnasRequest(tab: String, client: String, lead: String) {
        compose.logIn("anna.smirnova@norvitra.example", "anna-2026")
        compose.waitForText(tab)
        compose.onNodeWithText(tab).performScrollTo().performClick()
        compose.waitForText(client)
        compose.onNodeWithText(client, substring = true).performClick()
        compose.waitForText(lead)
    }

    /** Anna opens the unassigned request of Иван Соколов and picks Дмитрий Орлов as its manager. */
    private fun openRequestAndChooseDmitry() {
        openAnnasRequest("Без менеджера · 1", "Иван Соколов", "Лид №000101")
        // The list opens once the sales managers have loaded.
        compose.waitWhileLooping {
            compose.onAllNodesWithText("Дмитрий Орлов").fetchSemanticsNodes().isNotEmpty() ||
                compose.onNodeWithText("Выберите менеджера").performClick().let { false }
        }
        compose.onNodeWithText("Дмитрий Орлов").performClick()
    }

    private fun dialogNode(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun thePipelineShowsTheStagesAndSavesTheInitialInformation() {
        openDealAction("Этапы сделки")
        compose.waitForText("Коммерческое предложение")
        compose.onNodeWithText("Подбор оборудования").assertExists()
        compose.onNodeWithText("Сбор первичной информации о контрагенте").performClick()
        compose.waitForText("Павел Зуев")
        // Replacing rather than typing clears any seeded notes first.
        compose.onNode(hasSetTextAction() and hasText("Заметки")).performTextReplacement("Нужен монтаж")
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        // The stored notes are a JSON string, so toString includes the quotes compared here.
        compose.waitWhileLooping { (deal.data["card"] as? JsonObject)?.get("notes")?.toString() == "\"Нужен монтаж\"" }
    }

    @Test
    fun aStageChangeIsSaved() {
        openDealAction("Переименовать сделку")
        compose.onNodeWithText("Отмена").performClick()
        // Choosing "Договор" in the status picker must store "stage-contract" as the deal's
        // stage_id.
        compose.onNodeWithContentDescription("Изменить статус сделки").performClick()
        compose.onNodeWithText("Договор").performClick()
        compose.waitWhileLooping { (deal.deal as JsonObject).s("stage_id") == "stage-contract" }
    }

    @Test
    fun equipmentIsSplitOffIntoASeparateDeal() {
        openDealAction("Этапы сделки")
        // Of the scrollable nodes on screen the last one is scrolled, to reach the split-off
        // entry.
        compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("Отдельная сделка на дополнение"))
        compose.onNodeWithText("Отдельная сделка на дополнение").performClick()
        compose.onNode(hasSetTextAction() and hasText("Наименование оборудования")).performTextInput("Датчик SpO2")
        compose.onNodeWithText("Создать сделку").performScrollTo().performClick()
        // The new deal gets number 000108 and is the last case on the stub; its equipment_names
        // holds the typed name as a one-item JSON array.
        compose.waitForText("Создана отдельная сделка №000108")
        val supplement = StubServer.shared.state.cases.last()
        assertEquals("[\"Датчик SpO2\"]", supplement.data["equipment_names"].toString())
    }

    @Test
    fun theContractStageGeneratesTheContractAndOpensItsPdf() {
        openDealAction("Этапы сделки")
        compose.waitForText("Договор")
        compose.onNodeWithText("Договор").performClick()
        compose.waitForText("Договор ещё не сформирован")
        // The files wait until the latest contract has loaded; a quick second tap generates no second contract.
        compose.waitWhileLooping { compose.onAllNodes(hasText("PDF") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // Two clicks inside one touch gesture make a fast double tap; the checks below expect one
        // viewer start and one contract.
        compose.onNodeWithText("PDF").performScrollTo().performTouchInput { click(); click() }
        compose.waitWhileLooping { shadowOf(compose.activity.application).peekNextStartedActivity() != null }
        val started = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals("Д-000103-1.pdf", started.getStringExtra(InternalPdfViewerActivity.EXTRA_FILE_NAME))
        // The viewer shows the contract's page.
        ActivityScenario.launch<InternalPdfViewerActivity>(started).use {
            // A one-page contract shows the counter "1 / 1" and a page image described as
            // "Страница 1".
            compose.waitForText("1 / 1")
            compose.waitWhileLooping { compose.onAllNodesWithContentDescription("Страница 1").fetchSemanticsNodes().isNotEmpty() }
        }
        compose.waitForText("Договор №Д-000103-1")
        // single fails if the double tap created a second document.
        val contract = StubServer.shared.state.documents.getValue("case-103").single()
        assertEquals("contract", contract.s("document_type"))
        assertEquals(1, (contract["versions"] as List<*>).size)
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
        // After Maria is added only one "Убрать" exists, so Anna's own entry offers no removal.
        compose.waitForText("Анна Смирнова (вы)")
        compose.onNodeWithText("Добавить").performClick()
        compose.onNodeWithText("+ Мария Иванова").performClick()
        compose.waitForText("Мария Иванова")
        compose.onAllNodesWithText("Убрать").assertCountEquals(1)
        compose.onNodeWithText("Убрать").performClick()
        compose.waitForText("Убрать Мария Иванова из чата сделки?")
        // The confirmation adds a second "Убрать", and the last one is the dialog's button.
        compose.onAllNodesWithText("Убрать").onLast().performClick()
        compose.waitWhileLooping { compose.onAllNodesWithText("Мария Иванова").fetchSemanticsNodes().isEmpty() }
        // Room members are matched by containing the employee id, so Maria must be gone from the
        // deal's employee room on the server as well.
        assertEquals(false, StubServer.shared.state.room(deal.employeeRoomId!!).members.any { it.contains("emp-maria") })
    }

    @Test
    fun theCaseCardSavesAnEdit() {
        openDealAction("Карточка")
        compose.waitForText("Павел Зуев")
        compose.onNode(hasSetTextAction() and hasText("Заметки")).performTextReplacement("Перезвонить в пятницу")
        // The client type starts unset; choosing the state organisation must store
        // "state_organization", as checked below.
        compose.onNodeWithText("Тип клиента: не указан ▾").performScrollTo().performClick()
        compose.onNodeWithText("Государственная организация").performClick()
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitWhileLooping { (deal.data["card"] as? JsonObject)?.get("notes")?.toString() == "\"Перезвонить в пятницу\"" }
        assertEquals("state_organization", deal.data.s("client_type"))

        // Another manager's contractor can't be taken over.
        compose.chatMenu("Карточка")
        compose.waitForText("Перезвонить в пятницу")
        // An INN held by another manager is reported when checked and refused when saved, leaving
        // the deal's contractor_inn at 7701234567.
        compose.onNode(hasSetTextAction() and hasText("ИНН контрагента")).performTextReplacement("7809876543")
        compose.onNodeWithText("Проверить").performClick()
        compose.waitForText("АО \"Клиника Север\" · менеджер Дмитрий Орлов")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitForText("Контрагент закреплён за менеджером Дмитрий Орлов")
        assertEquals("7701234567", deal.data.s("contractor_inn"))

        // A contractor without a manager is free and is taken.
        compose.onNode(hasSetTextAction() and hasText("ИНН контрагента")).performTextReplacement("6601987654")
        compose.onNodeWithText("Проверить").performClick()
        compose.waitForText("ООО \"Уралмед\" · без менеджера")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitWhileLooping { deal.data.s("contractor_inn") == "6601987654" }
    }

    @Test
    fun theCalculatorPricesFromTheRateAndMarginAndTheCardSavesIt() {
        openDealAction("Карточка")
        compose.waitForText("Павел Зуев")
        compose.onNodeWithText("Калькулятор себестоимости").performScrollTo().performClick()
        compose.waitForText("ЦБ РФ · 2026-12-15")
        // The expected proposal price 120200.00 is the expected cost 100200.00 plus the 20000
        // margin; the rate is typed with a decimal comma.
        compose.onNode(hasSetTextAction() and hasText("Цена закупа всех позиций")).performTextReplacement("1000")
        compose.onNode(hasSetTextAction() and hasText("Маржа, ₽")).performScrollTo().performTextReplacement("20000")
        compose.onNode(hasSetTextAction() and hasText("Курс доллара, ₽")).performScrollTo().performTextReplacement("91,75")
        compose.onNodeWithText("Сохранить расчёт").performClick()
        compose.waitForText("Себестоимость: 100200.00 ₽ · цена КП: 120200.00 ₽")
        compose.onNodeWithText("Сохранить").performClick()
        // Both figures are saved as two-decimal strings under the card's pricing_calculation.
        compose.waitWhileLooping { (deal.data["card"] as? JsonObject)?.get("pricing_calculation") != null }
        val pricing = (deal.data["card"] as JsonObject)["pricing_calculation"] as JsonObject
        assertEquals("120200.00", pricing.s("proposal_price_rub"))
        assertEquals("100200.00", pricing.s("import_base_rub"))
        // The saved rate, typed with a comma, is kept when the calculation is opened again, not reloaded.
        compose.chatMenu("Карточка")
        compose.waitForText("Павел Зуев")
        compose.onNodeWithText("Калькулятор себестоимости").performScrollTo().performClick()
        compose.waitForText("Курсы к рублю")
        // Waits for the refresh-rates control so the rate area has finished showing before the
        // kept value is checked.
        compose.waitWhileLooping { compose.onAllNodesWithContentDescription("Обновить курсы").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasText("Курс доллара, ₽") and hasText("91,75")).assertExists()
    }

    @Test
    fun aRequestGoesToTheChosenManager() {
        openRequestAndChooseDmitry()
        // Assigning asks for confirmation; the wait ends when the stub records emp-dmitry as
        // case-101's manager.
        compose.onNodeWithText("Назначить менеджера").performClick()
        compose.waitForText("Назначить менеджера?")
        compose.onNodeWithText("ОК").performClick()
        compose.waitWhileLooping { StubServer.shared.state.case("case-101").managerId == "emp-dmitry" }
        // The open chat follows the refreshed request.
        compose.waitForText("Назначить другого менеджера")
    }

    @Test
    fun theDocumentsDialogListsADocumentAndOpensItsFile() {
        val state = StubServer.shared.state
        // A commercial proposal the CRM holds for the deal, with its PDF.
        state.documentFiles["file-1"] = Media("%PDF-1.4\n%%EOF\n".toByteArray(), "application/pdf", "КП-000103-1.pdf")
        // Replaces any documents of case-103 with one commercial proposal that has one version
        // holding one PDF file.
        state.documents["case-103"] = mutableListOf(jsonOf(
            "document_id" to "doc-1", "document_type" to "commercial_proposal", "title" to "Коммерческое предложение", "created_at" to "2026-12-10T10:00:00Z",
            "versions" to listOf(jsonOf("version_id" to "ver-1", "version" to 1, "document_number" to "КП-000103-1", "created_at" to "2026-12-10T10:00:00Z",
                "files" to listOf(jsonOf("file_id" to "file-1", "file_name" to "КП-000103-1.pdf", "content_type" to "application/pdf", "ext" to "pdf", "size" to 14)))),
        ))
        openDealAction("Документы сделки")
        // The dialog lists the document with its creation time shown to the minute.
        compose.waitForText("2026-12-10 10:00")
        dialogNode("Коммерческое предложение").assertExists()
        // Tapping the ".pdf" file entry must start the app's own PDF viewer with the file's name,
        // as the two checks below assert.
        compose.onNodeWithText(".pdf").performClick()
        compose.waitWhileLooping { shadowOf(compose.activity.application).peekNextStartedActivity() != null }
        val started = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(InternalPdfViewerActivity::class.java.name, started.component?.className)
        assertEquals("КП-000103-1.pdf", started.getStringExtra(InternalPdfViewerActivity.EXTRA_FILE_NAME))
    }

    @Test
    fun theCallHandsTheRequestToTheChosenManagerAndDials() {
        openRequestAndChooseDmitry()
        // Calling starts a dial intent, and by then the chosen manager must already be assigned to
        // case-101, with no confirmation step as in the assign flow.
        compose.onNodeWithContentDescription("Позвонить").performClick()
        compose.waitWhileLooping { shadowOf(compose.activity.application).peekNextStartedActivity() != null }
        val dial = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_DIAL, dial.action)
        assertEquals("emp-dmitry", StubServer.shared.state.case("case-101").managerId)
    }

    @Test
    fun aRequestBecomesADeal() {
        // The request keeps its number 000102 when it becomes a deal, now titled with the typed
        // name.
        openAnnasRequest("Заявки · 1", "Елена Крылова", "Лид №000102")
        compose.chatMenu("Создать сделку")
        compose.onNode(hasSetTextAction() and hasText("Название сделки")).performTextInput("Эндоскоп для Медтех")
        dialogNode("Создать сделку").performClick()
        compose.waitForText("Сделка №000102 · Эндоскоп для Медтех")
    }

    @Test
    fun anOutcomeMovesTheDealToItsTab() {
        // Marking the deal failed with a reason must move it to the failed tab, whose count goes
        // to 2, and store archive_kind "failed".
        openDealAction("Итог")
        compose.onNodeWithText("Сделка не состоялась").performClick()
        compose.onNode(hasSetTextAction() and hasText("Причина")).performTextReplacement("Выбрали другого поставщика")
        compose.onNodeWithText("ОК").performClick()
        compose.waitForText("Не состоялись · 2")
        assertEquals("failed", deal.data.s("archive_kind"))
    }
}
