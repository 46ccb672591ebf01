/*
 * Covers what follows right after login under appComposeRule, without AppTest's setup: the stub is
 * reset before each test, but speech onboarding is passed only where a test calls
 * passSpeechOnboarding itself. One test checks the speech gate comes before the app; the other
 * turns a scripted transcription into a note and checks the note is there after the activity is
 * recreated.
 */
package com.norvitra.rmk.employee

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.saydo.speech.GigaamEngine
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class EmployeeSessionTest {
    @get:Rule
    val compose = appComposeRule()

    @Before
    fun resetStub() = StubServer.shared.reset()

    /**
     * The Органайзер tab label appears only once the app is past the speech gate.
     */
    private fun logInAsAnna() {
        compose.logIn("anna.smirnova@norvitra.example", "anna-2026")
        compose.waitForText("Органайзер")
    }

    @Test
    fun speechGateShowsFirstAndLetsTheAppThroughOnceTheMicrophoneIsAllowed() {
        compose.logIn("anna.smirnova@norvitra.example", "anna-2026")
        compose.waitForText("Голосовой ввод готов")
        // Onboarding is not yet passed here, so the tabs must still be hidden behind the gate.
        compose.onNodeWithText("Органайзер").assertDoesNotExist()
        // This only grants the microphone and sets the first-launch flag; the gate shown already
        // still needs its button pressed.
        passSpeechOnboarding()
        compose.onNodeWithText("Разрешить микрофон и продолжить").performClick()
        compose.waitForText("РМК CRM")
        compose.openTab("Органайзер")
        compose.waitForText("Задачи на", substring = true)
    }

    @Test
    fun aVoiceResultBecomesANoteThatSurvivesARestart() {
        passSpeechOnboarding()
        logInAsAnna()
        // The scripted transcription makes a tap on the microphone yield this text without any
        // audio.
        GigaamEngine.scriptedTranscription = "Позвонить в клинику"
        compose.onNodeWithContentDescription("Микрофон").performTouchInput { down(center); up() }
        compose.waitForText("Распознанный текст")
        compose.onNodeWithText("Создать заметку").performClick()
        compose.openTab("Органайзер")
        compose.waitForText("Позвонить в клинику")

        // After recreate the test logs in again, so the note must be read back rather than kept in
        // the old activity's state.
        compose.activityRule.scenario.recreate()
        logInAsAnna()
        compose.openTab("Органайзер")
        compose.waitForText("Позвонить в клинику")
    }
}
