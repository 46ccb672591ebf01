/*
 * Checks group chats from Anna's side: creating one with Oleg, adding and removing Maria, leaving
 * it, and opening a group someone else made. The second test seeds the room and a message in the
 * stub state before logging in, so the group is already on the server when the list first loads.
 */
package com.norvitra.rmk.employee

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import stubs.StubServer
import stubs.jsonOf

class EmployeeGroupsTest : AppTest() {
    @Test
    fun aGroupIsCreatedGetsAndLosesAMemberAndIsLeft() {
        compose.logIn("anna.smirnova@norvitra.example", "anna-2026")
        compose.waitForText("Сделки ·", substring = true)
        compose.onNodeWithContentDescription("Групповые чаты").performClick()
        // Anna starts with no groups, and leaving the only group must bring this message back.
        compose.waitForText("Групп пока нет")
        compose.onNodeWithText("Новая группа").performClick()
        compose.onNodeWithText("Название корп. чата Альфа").performTextInput("Болталка продаж")
        compose.waitForText("Олег Кузнецов")
        compose.onNodeWithText("Олег Кузнецов").performClick()
        compose.onNodeWithText("Создать группу").performClick()
        // The new group counts 2 members, Anna as creator and Oleg.
        compose.waitForText("Участников: 2")
        compose.onNodeWithText("Болталка продаж").assertExists()

        compose.onNodeWithText("Участники").performClick()
        compose.waitForText("+ Мария Иванова")
        compose.onNodeWithText("+ Мария Иванова").performClick()
        // The remove button is matched inside Maria's row, so another member's "Исключить" is not
        // hit.
        val removeMaria = hasText("Исключить") and hasAnyAncestor(hasText("Мария Иванова"))
        // Allows up to 10 seconds for Maria's row and its remove button to appear.
        compose.waitUntil(10_000) { compose.onAllNodes(removeMaria).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(removeMaria).performClick()
        compose.onNodeWithText("Исключить из группы").performClick()
        // After removal Maria is offered for adding again, while Oleg stays in the dialog's member
        // list.
        compose.waitForText("+ Мария Иванова")
        compose.onNode(hasText("Олег Кузнецов") and hasAnyAncestor(isDialog())).assertExists()

        compose.onNodeWithText("Выйти из группы").performClick()
        compose.waitForText("Групп пока нет")
    }

    @Test
    fun aGroupOpensItsChatWithTheMembersMessages() {
        val state = StubServer.shared.state
        val oleg = state.employee("emp-oleg").userId
        // Oleg creates the group with himself and Anna as members, which the "Участников: 2" check
        // reads back.
        val room = state.createRoom("group", "Планёрка", oleg, listOf(oleg, state.employee("emp-anna").userId))
        state.append(room, oleg, "m.room.message", jsonOf("msgtype" to "m.text", "body" to "Начинаем в 10:00"))
        compose.logIn("anna.smirnova@norvitra.example", "anna-2026")
        compose.waitForText("Сделки ·", substring = true)
        compose.onNodeWithContentDescription("Групповые чаты").performClick()
        compose.waitForText("Планёрка")
        compose.onNodeWithText("Планёрка").performClick()
        compose.waitForText("Начинаем в 10:00")
        compose.onNodeWithText("Участников: 2").assertExists()
    }
}
