/*
 * Drives the contract stage of Anna's seeded deal "case-103" through the Compose UI and checks
 * what the stub server stored. Both tests reach the draft through openDraft, which goes from the
 * deal chat to the pipeline and the contract stage. openDraft then calls reopenDraft, which the
 * first test also calls on its own after closing the draft to show that the saved values come
 * back. pick taps a dropdown field and then matches the option only inside the popup. Assertions
 * read the server state on demand, so they see whatever the UI's requests left there.
 */
package com.norvitra.rmk.employee

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import stubs.s

class EmployeeContractFormationTest : AppTest() {
    /**
     * A getter, not a stored value, so each read goes back to the shared stub server and sees the
     * state left by the latest request.
     */
    private val state get() = StubServer.shared.state

    /** Anna opens the deal "Томограф для Медтех", its pipeline and the contract stage's draft. */
    private fun openDraft() {
        compose.openAnnasDeal()
        compose.chatMenu("Этапы сделки")
        compose.waitForText("Договор")
        compose.onNodeWithText("Договор").performClick()
        reopenDraft()
    }

    /**
     * Waits for the stage's draft entry, scrolls to it and opens it; the final wait for "Шаблон и
     * поставщик" holds the caller until the draft form has rendered.
     */
    private fun reopenDraft() {
        compose.waitForText("Черновик договора")
        compose.onNodeWithText("Черновик договора").performScrollTo().performClick()
        compose.waitForText("Шаблон и поставщик")
    }

    private fun pick(field: String, option: String) {
        // The field is scrolled into view first so that one below the visible part of the form can
        // still be tapped.
        compose.onNodeWithText(field).performScrollTo().performClick()
        // The option is matched only under a popup, so a node with the same text elsewhere on
        // screen, such as the field once it shows its chosen value, is not hit.
        compose.onNode(hasText(option) and hasAnyAncestor(isPopup())).performClick()
    }

    @Test
    fun aDraftIsFilledSavedReloadedAndGenerated() {
        openDraft()
        pick("Шаблон договора", "Договор поставки")
        pick("Наше юрлицо", "ООО \"Норвитра\"")
        // The rouble settlement account is expected as soon as the legal entity has been chosen,
        // before anything is typed.
        compose.onNodeWithText("Расчётный счёт, рубли").assertExists()
        // Typing part of the street brings up address suggestions; the full suggestion picked next
        // is later shown with the city prefix "г Москва, ", which the reload check relies on.
        compose.onNode(hasSetTextAction() and hasText("Адрес доставки")).performScrollTo().performTextInput("Тверская")
        compose.waitForText("ул Тверская, д 15")
        compose.onNodeWithText("ул Тверская, д 15").performScrollTo().performClick()
        compose.clickEnabled("Добавить этап")
        // Adding a stage creates the "Этап 2, %" field, and the value 30 typed here is what the
        // reload below checks to prove the second stage survived.
        compose.onNode(hasSetTextAction() and hasText("Этап 2, %")).performScrollTo().performTextInput("30")

        // The template view saves the draft first and shows it filled in.
        compose.clickEnabled("Шаблон")
        compose.waitForText("Адрес доставки: г Москва, ул Тверская, д 15")
        // The values tab shows how much is filled; "Готово" and "Закрыть" then leave the template
        // view and the draft.
        compose.onNodeWithText("Значения").performClick()
        compose.onNodeWithText("Заполнено", substring = true).assertExists()
        compose.onNodeWithText("Готово").performClick()
        compose.onNodeWithContentDescription("Закрыть").performClick()

        // Reopening the closed draft lets the three checks below confirm that the entity, the full
        // address and the 30 % stage were stored and read back.
        reopenDraft()
        compose.onNodeWithText("ООО \"Норвитра\"").assertExists()
        compose.onNodeWithText("г Москва, ул Тверская, д 15").assertExists()
        compose.onNode(hasSetTextAction() and hasText("Этап 2, %") and hasText("30")).assertExists()

        // Generation must produce contract number Д-000103-1 as its first version.
        compose.clickEnabled("Сформировать договор")
        compose.waitForText("Д-000103-1, версия 1", substring = true)
        compose.onNodeWithText("Готово").performClick()
        compose.onNodeWithContentDescription("Закрыть").performClick()
        // The stage shows the generated contract, and its PDF opens it without a second version.
        compose.waitForText("Договор №Д-000103-1")
        // The draft entry's top edge must lie at or below the PDF button's bottom edge, so the
        // generated contract's files appear above the draft.
        assertTrue(compose.onNodeWithText("Черновик договора").getBoundsInRoot().top >= compose.onNodeWithText("PDF").getBoundsInRoot().bottom)
        compose.clickEnabled("PDF")
        // Waits until the app has asked Android to start an activity; Robolectric records the
        // intent instead of launching it.
        compose.waitWhileLooping { shadowOf(compose.activity.application).peekNextStartedActivity() != null }
        // nextStartedActivity also removes the recorded intent, so each check consumes exactly one
        // start.
        assertEquals("Д-000103-1.pdf", shadowOf(compose.activity.application).nextStartedActivity.getStringExtra(InternalPdfViewerActivity.EXTRA_FILE_NAME))
        // Opening the PDF must reuse the generated contract, so its document still holds exactly
        // one version.
        assertEquals(1, (state.documents.getValue("case-103").single { it.s("document_type") == "contract" }["versions"] as List<*>).size)
        compose.onNodeWithText("Закрыть").performClick()
        compose.chatMenu("Документы сделки")
        // Waits until the documents dialog shows an entry containing "Договор".
        compose.waitWhileLooping { compose.onAllNodes(hasText("Договор") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        // Generation posts two files into the deal's employee room, the .docx before the .pdf, and
        // the check reads the bodies of the room's last two events in that order.
        val room = state.room(state.case("case-103").employeeRoomId!!)
        assertEquals(listOf("Д-000103-1.docx", "Д-000103-1.pdf"), room.events.takeLast(2).map { it.json["content"]!!.jsonObject["body"]!!.jsonPrimitive.content })
    }

    @Test
    fun aSignedLeasingContractIsUploaded() {
        openDraft()
        pick("Шаблон договора", "Договор поставки по лизингу")
        // A tiny PDF body written to a temp file gives the upload a real file to read.
        val file = File.createTempFile("leasing", ".pdf").apply { writeText("%PDF-1.4\n%%EOF\n") }
        // The upload button starts an activity for result; the test answers that exact intent with
        // RESULT_OK and the file's URI, as a file picker would.
        compose.clickEnabled("Загрузить договор лизинга")
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitForText("Загружен договор лизинга: ${file.name}")
        // single fails unless exactly one leasing_contract document exists, and that document must
        // have one version.
        val leasing = state.documents.getValue("case-103").single { it.s("document_type") == "leasing_contract" }
        assertEquals(1, (leasing["versions"] as List<*>).size)
        // The draft is saved before the upload.
        assertEquals("tpl-leasing", (state.contractDrafts.getValue("case-103")["draft"] as JsonObject).s("template_id"))
    }
}
