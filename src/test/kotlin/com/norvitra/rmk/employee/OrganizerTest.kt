/*
 * Exercises the organizer tab as Anna: three tasks are created, a day is picked by tapping the
 * calendar at a point computed from the title's and the tasks heading's bounds, and a note is
 * added for that day. The class runs under native graphics so the final drawScreen really draws
 * the window and fails on a screen that throws while drawn.
 */
package com.norvitra.rmk.employee

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OrganizerTest : AppTest() {
    @Test
    fun aDayIsPickedAndANoteAddedAfterTheDaysTasks() {
        compose.logIn("anna.smirnova@norvitra.example", "anna-2026")
        compose.waitForText("Органайзер")
        compose.openTab("Органайзер")
        listOf("Позвонить поставщику", "Сверить счета", "Отчёт за неделю").forEach { task ->
            compose.onNodeWithText("Что нужно сделать").performTextInput(task)
            compose.onNodeWithText("Создать").performClick()
            compose.waitForText(task)
        }
        // The calendar, between the 48 dp header row and the tasks' heading, shows this month:
        // five eighths down its height lie the middle of the fourth week, whose fourth cell is tapped.
        val title = compose.onAllNodesWithText("Органайзер").onFirst().getBoundsInRoot()
        val heading = compose.onNodeWithText("Задачи на", substring = true).getBoundsInRoot()
        compose.onRoot().performTouchInput {
            // The calendar's top is the title row's centre plus 24 dp, the lower half of the 48 dp
            // row, plus 8 dp of spacing.
            val top = (title.top + title.bottom) / 2 + 24.dp + 8.dp
            // Five eighths of the way from that top to 8 dp above the heading gives the tapped y;
            // x is the root's centre.
            click(Offset(centerX, (top + (heading.top - 8.dp - top) * 0.625f).toPx()))
        }
        val firstDay = LocalDate.now().withDayOfMonth(1)
        // Weeks start on Monday (ordinal 0), so the tapped Thursday of the fourth week is the 1st
        // plus 24 minus the 1st's ordinal: a month starting on a Wednesday (2) gives the 23rd.
        compose.waitForText("Задачи на ${firstDay.plusDays(24L - firstDay.dayOfWeek.ordinal)}")
        compose.onNodeWithText("+ Заметка").performScrollTo().performClick()
        compose.onNodeWithText("Начните писать…").performTextInput("Заказать картриджи")
        compose.onNodeWithText("Готово").performClick()
        compose.waitForText("Заказать картриджи")
        compose.drawScreen()
    }
}
