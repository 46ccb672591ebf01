/*
 * Compose UI tests of the direct chat between two employees, run against the stub server's Matrix
 * rooms. The colleague's messages are injected by appending events straight into the stub room,
 * and what the app sends is checked by reading that room's events, so both directions of the
 * client are covered. The tests cover text and its day heading, a reaction and its redaction, a
 * reply that points at the quoted event, loading older history, and a captioned image.
 */
package com.norvitra.rmk.employee

import android.os.Looper
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Room
import stubs.StubServer
import stubs.jsonOf

class EmployeeChatTest : AppTest() {
    /**
     * A getter, so each use reads the shared stub's state at that moment.
     */
    private val state get() = StubServer.shared.state

    /** Anna and Oleg's direct room as the stub holds it (created on first use). */
    private fun directRoom(): Room {
        val anna = state.employee("emp-anna").userId
        val oleg = state.employee("emp-oleg").userId
        // The member set must match exactly, so a room holding other people as well is not taken
        // for the direct room. A missing room is created so that tests can inject messages before
        // the app opens the chat.
        return state.rooms.values.firstOrNull { it.kind == "dm" && it.members == mutableSetOf(anna, oleg) }
            ?: state.createRoom("dm", "", anna, listOf(anna, oleg))
    }

    /**
     * Posts as the colleague directly in the stub, bypassing the app.
     */
    private fun olegSays(body: String) =
        state.append(directRoom(), state.employee("emp-oleg").userId, "m.room.message", jsonOf("msgtype" to "m.text", "body" to body))

    /**
     * The hold-to-talk hint marks the chat screen as open.
     */
    private fun openChatWithOleg() {
        compose.logIn("anna.smirnova@norvitra.example", "anna-2026")
        compose.waitForText("Сделки ·", substring = true)
        compose.onNodeWithContentDescription("Сотрудники").performClick()
        compose.waitForText("Олег Кузнецов")
        compose.onNodeWithText("Олег Кузнецов").performClick()
        compose.waitForText("Удерживайте, чтобы говорить")
    }


    @Test
    fun aTextReachesTheColleagueAndTheirAnswerComesBack() {
        openChatWithOleg()
        // An empty or blank message can't be sent.
        compose.onNodeWithContentDescription("Клавиатура").performClick()
        // Send stays disabled both for empty text and for spaces only, so blank text counts as
        // empty.
        compose.onNodeWithContentDescription("Отправить").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithContentDescription("Отправить").assertIsNotEnabled()

        compose.onNode(hasSetTextAction()).performTextReplacement("Привет, Олег")
        // The button is enabled once the direct room is resolved.
        compose.waitWhileLooping { compose.onAllNodes(hasContentDescription("Отправить") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Отправить").performClick()
        // Waits on the stub rather than the screen, so the message must really have reached the
        // room.
        compose.waitWhileLooping {
            directRoom().events.any { it.json["content"]?.jsonObject?.get("body")?.jsonPrimitive?.content == "Привет, Олег" }
        }
        // The newest event is the sent message because nothing else was appended in the meantime.
        val sent = directRoom().events.last()
        assertEquals(state.employee("emp-anna").userId, sent.json["sender"]?.jsonPrimitive?.content)

        olegSays("Привет, Анна! Всё в силе")
        compose.waitForText("Привет, Анна! Всё в силе")
        // The day's heading stands above its first message.
        val sentAt = Instant.ofEpochMilli(sent.json["origin_server_ts"]!!.jsonPrimitive.long).atZone(ZoneId.systemDefault())
        val day = sentAt.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        assertTrue(compose.onNodeWithText(day).getBoundsInRoot().bottom <= compose.onNodeWithText("Привет, Олег").getBoundsInRoot().top)
    }

    @Test
    fun aReplyQuotesItsMessageAndAReactionComesAndGoes() {
        // The question is in the room before the chat opens, so it arrives with the first page of
        // history.
        olegSays("Договор готов?")
        openChatWithOleg()
        compose.waitForText("Договор готов?")

        // Tapping a message opens its actions, and choosing the thumbs-up shows a reaction chip
        // with count 1.
        compose.onNodeWithText("Договор готов?").performClick()
        compose.onNodeWithText("👍").performClick()
        compose.waitForText("👍 1")
        // Waits for the reaction event to be stored before it is taken back.
        compose.waitWhileLooping { directRoom().events.any { it.json["type"]?.jsonPrimitive?.content == "m.reaction" } }
        // Lets the send's answer replace the local reaction before it is taken back.
        repeat(5) {
            // Each round sleeps on the real clock, so the send's answer can arrive, and then
            // advances the main looper, so its result is applied. Five rounds come to about 250
            // ms.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        // Tapping one's own reaction chip takes it back. The chip must disappear, and the stub
        // must receive a redaction event.
        compose.onNodeWithText("👍 1").performClick()
        compose.waitWhileLooping { compose.onAllNodes(hasText("👍 1")).fetchSemanticsNodes().isEmpty() }
        compose.waitWhileLooping { directRoom().events.any { it.json["type"]?.jsonPrimitive?.content == "m.room.redaction" } }

        compose.onNodeWithText("Договор готов?").performClick()
        compose.onNodeWithText("Ответить").performClick()
        // The reply banner quotes the original text before anything is typed.
        compose.waitForText("Ответ: Договор готов?")
        compose.onNodeWithText("Сообщение").performTextInput("Да, отправляю")
        compose.onNodeWithContentDescription("Отправить").performClick()
        // The sent reply's bubble quotes the original's sender and body.
        compose.waitForText("Олег Кузнецов: Договор готов?")
        compose.waitWhileLooping { directRoom().events.last().json["content"]?.jsonObject?.get("body")?.jsonPrimitive?.content == "Да, отправляю" }
        val reply = directRoom().events.last().json["content"]!!.jsonObject
        assertEquals("Да, отправляю", reply["body"]?.jsonPrimitive?.content)
        val quoted = directRoom().events.first { it.json["content"]?.jsonObject?.get("body")?.jsonPrimitive?.content == "Договор готов?" }
        // The stored reply's m.in_reply_to event id must equal the quoted message's event id,
        // which is the shape sendText writes.
        assertEquals(
            quoted.json["event_id"]?.jsonPrimitive?.content,
            reply["m.relates_to"]?.jsonObject?.get("m.in_reply_to")?.jsonObject?.get("event_id")?.jsonPrimitive?.content,
        )
    }

    @Test
    fun olderHistoryLoadsWhenScrolledUp() {
        (1..70).forEach { olegSays("Сообщение $it") }
        openChatWithOleg()
        // Seeing the newest message shows that the first page has loaded.
        compose.waitForText("Сообщение 70")
        // The first page holds the newest 50; swiping towards older messages fetches the rest.
        compose.waitWhileLooping {
            compose.onAllNodes(hasText("Сообщение 1")).fetchSemanticsNodes().isNotEmpty() || run {
                // run returns false, so the wait keeps swiping the last scrollable node until the
                // oldest message appears.
                compose.onAllNodes(hasScrollAction()).onLast().performTouchInput { swipeDown() }
                false
            }
        }
    }

    @Test
    fun aPickedImageIsSentAndShown() {
        openChatWithOleg()
        // The button is pressed and released 2 px inside its bottom-right corner rather than
        // clicked at its centre. This opens the menu that holds the gallery choice.
        compose.onNodeWithContentDescription("Эмодзи или вложение").performTouchInput {
            down(bottomRight - Offset(2f, 2f))
            up()
        }
        compose.onNodeWithText("Из галереи").performClick()
        compose.pickGalleryImage()
        compose.waitForText("Подпись")
        compose.onNodeWithText("Подпись").performTextInput("Склад")
        // Waits until the send button with this text is enabled before clicking it.
        compose.waitWhileLooping { compose.onAllNodes(hasText("Отправить") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Отправить").performClick()
        // Waits until the room's newest event is an m.image. Its body must be the typed caption,
        // not the file name.
        compose.waitWhileLooping { directRoom().events.last().json["content"]?.jsonObject?.get("msgtype")?.jsonPrimitive?.content == "m.image" }
        val image = directRoom().events.last().json["content"]!!.jsonObject
        assertEquals("Склад", image["body"]?.jsonPrimitive?.content)
        // The bubble shows the picture once its bytes come back from the media repository, the
        // caption under it; a reply quotes the caption.
        compose.waitWhileLooping { compose.onAllNodes(hasContentDescription(image["filename"]!!.jsonPrimitive.content)).fetchSemanticsNodes().isNotEmpty() }
        // Tapping the caption opens the message actions, so a reply can be started from an image,
        // and the reply banner quotes the caption.
        compose.onNodeWithText("Склад").performClick()
        compose.onNodeWithText("Ответить").performClick()
        compose.waitForText("Ответ: Склад")
    }
}
