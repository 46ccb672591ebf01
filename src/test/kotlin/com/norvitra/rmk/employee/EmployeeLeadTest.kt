/*
 * Drives the new-lead form of MainActivity as the coordinator Oleg against the seeded stub,
 * through AppTest's rule, which resets the stub and passes speech onboarding before each test.
 * Each test logs in, waits for the deals screen, opens the form with the "Новый лид" button and
 * types into fields found by their label text together with a set-text action.
 */
package com.norvitra.rmk.employee

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class EmployeeLeadTest : AppTest() {
    @Test
    fun aCoordinatorsLeadWithACheckedInnWaitsForAManager() {
        compose.logIn("oleg.kuznetsov@norvitra.example", "oleg-2026")
        // The seeded stub starts with one lead without a manager; the count reaching 2 below shows
        // the new lead was stored in that group.
        compose.waitForText("Без менеджера · 1")
        compose.onNodeWithContentDescription("Новый лид").performClick()
        compose.onNode(hasSetTextAction() and hasText("Клиент")).performTextInput("Игорь Носов")
        compose.onNode(hasSetTextAction() and hasText("Телефон клиента")).performTextInput("9031112233")
        compose.onNode(hasSetTextAction() and hasText("ИНН контрагента")).performTextInput("7701234567")
        compose.onNodeWithText("Зарегистрировать").performClick()
        // The first press of Зарегистрировать stops at a prompt to check the INN; only after
        // Проверить shows the match does the second press register the lead.
        compose.waitForText("Проверьте ИНН")

        compose.onNodeWithText("Проверить").performClick()
        compose.waitForText("Контрагент уже работает с нами, менеджер: Анна Смирнова")
        compose.onNodeWithText("Зарегистрировать").performClick()
        compose.waitForText("Без менеджера · 2")
        compose.onNodeWithText("Без менеджера · 2").performScrollTo().performClick()
        compose.waitForText("Игорь Носов")
    }

    @Test
    fun anUnknownInnIsRefusedWithTheServersMessage() {
        compose.logIn("oleg.kuznetsov@norvitra.example", "oleg-2026")
        compose.waitForText("Сделки ·", substring = true)
        compose.onNodeWithContentDescription("Новый лид").performClick()
        // Only the INN is filled, so the check runs without a client name or phone, and the
        // refusal shown is the text the stub returns for an INN it does not know.
        compose.onNode(hasSetTextAction() and hasText("ИНН контрагента")).performTextInput("1234567890")
        compose.onNodeWithText("Проверить").performClick()
        compose.waitForText("Организация с таким ИНН не найдена")
    }
}
