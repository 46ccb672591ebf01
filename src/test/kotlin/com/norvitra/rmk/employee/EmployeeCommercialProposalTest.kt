/*
 * Compose UI tests of the commercial proposal editor, opened from a deal chat's menu. The first
 * test builds a proposal from two catalog picks and a total, and checks that the stub stored them
 * in order. It then reopens the editor on that proposal and sends it to approval, expecting the
 * deal's employee room to receive an m.file message and the deal stages to list the proposal. The
 * second test checks that asking for the latest proposal of a deal without one reports none, and
 * that generating stays disabled, even after an empty item is added.
 */
package com.norvitra.rmk.employee

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.StubServer
import stubs.list
import stubs.s

class EmployeeCommercialProposalTest : AppTest() {
    /**
     * Waits until the catalog dialog's title is gone, so the next pick starts from the editor
     * rather than the closing dialog.
     */
    private fun pickFromCatalog(product: String) {
        compose.clickEnabled("Выбрать из каталога")
        compose.waitForText(product)
        compose.onNodeWithText(product).performClick()
        compose.waitWhileLooping { compose.onAllNodes(hasText("Каталог")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aProposalOfTwoCatalogProductsIsGeneratedAndSentToApproval() {
        compose.openAnnasDeal()
        compose.chatMenu("Коммерческое предложение")
        compose.waitForText("Выбрать из каталога")
        pickFromCatalog("УЗИ-сканер Vista 7")
        pickFromCatalog("УЗИ-сканер Vista 3")
        // The total is typed as plain digits and must come back from the stub as the same string.
        compose.onNode(hasSetTextAction() and hasText("Сумма")).performTextReplacement("2500000")
        compose.clickEnabled("Сформировать PDF", substring = true)
        compose.waitForText("КП №КП-000103-1 сформировано")
        // single() fails if the deal holds no proposal or more than one.
        val made = StubServer.shared.state.proposals.getValue("case-103").single()
        // Items are stored in the order they were picked.
        assertEquals(listOf("УЗИ-сканер Vista 7", "УЗИ-сканер Vista 3"), made.list("items").map { it.s("name") })
        assertEquals("2500000", made.s("total_amount"))
        compose.clickEnabled("Закрыть", substring = true)

        // Opened again, the editor starts from the latest proposal and sends it to approval.
        compose.chatMenu("Коммерческое предложение")
        // Both waits show that the reopened editor loaded the stored proposal, with its second
        // product and its version number.
        compose.waitWhileLooping { compose.onAllNodes(hasText("УЗИ-сканер Vista 3")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitWhileLooping { compose.onAllNodes(hasText("Версия 1")).fetchSemanticsNodes().isNotEmpty() }
        compose.clickEnabled("На согласование", substring = true)
        compose.waitForText("КП №КП-000103-1 направлено на согласование")
        val room = StubServer.shared.state.room(StubServer.shared.state.case("case-103").employeeRoomId!!)
        // Sending to approval posts the document into the deal's employee room, and it must arrive
        // there as the last event, an m.file message.
        assertEquals("m.file", room.events.last().json["content"]!!.jsonObject["msgtype"]!!.jsonPrimitive.content)
        compose.clickEnabled("Закрыть", substring = true)

        compose.chatMenu("Этапы сделки")
        compose.waitForText("КП №КП-000103-1")
    }

    @Test
    fun withoutAProposalNothingIsFoundAndAnEmptyItemIsNotGenerated() {
        compose.openAnnasDeal()
        compose.chatMenu("Коммерческое предложение")
        compose.waitForText("Выбрать из каталога")
        compose.clickEnabled("Последнее", substring = true)
        compose.waitForText("КП ещё не сформировано")
        // With no items, the dialog's generate button is disabled.
        compose.onNode(hasText("Сформировать", substring = true) and hasAnyAncestor(isDialog())).assertIsNotEnabled()
        compose.onNodeWithText("Добавить товар").performScrollTo().performClick()
        // An added but empty item still leaves generation disabled.
        compose.onNode(hasText("Сформировать", substring = true)).assertIsNotEnabled()
    }
}
