package com.norvitra.rmk.employee

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import android.os.Looper
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/**
 * MainActivity under a compose rule whose effects run on the main thread, as on a device (the
 * rule's own dispatcher would resume them on the HTTP client's threads).
 */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

/** A test of MainActivity on the seeded stub, after a first launch's microphone grant and onboarding. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule
    val compose = appComposeRule()

    @Before
    fun setUp() {
        StubServer.shared.reset()
        passSpeechOnboarding()
    }
}

/** Waits while the main looper's time goes by, so delayed work runs as it would on a device. */
fun ComposeTestRule.waitWhileLooping(condition: () -> Boolean) = waitUntil(10_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    condition()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitWhileLooping { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.logIn(email: String, password: String) {
    onNodeWithText("Корпоративная почта").performTextInput(email)
    onNodeWithText("Пароль").performTextInput(password)
    onNodeWithText("Войти").performClick()
}

/** Anna logs in and opens the chat of the deal "Томограф для Медтех". */
fun ComposeTestRule.openAnnasDeal() {
    logIn("anna.smirnova@norvitra.example", "anna-2026")
    waitForText("Томограф для Медтех")
    onNodeWithText("Томограф для Медтех", substring = true).performClick()
    waitForText("Сделка №000103 · Томограф для Медтех")
}

/**
 * Draws the activity's window once, as a device draws a frame (under `@GraphicsMode(NATIVE)`; the
 * default mode never draws): a screen that throws while it is drawn fails here.
 */
fun AndroidComposeTestRule<*, out ComponentActivity>.drawScreen(): Bitmap {
    waitForIdle()
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    runOnUiThread { view.draw(Canvas(bitmap)) }
    return bitmap
}

/** Answers the gallery that the app just opened with a small PNG, as a user picking a photo. */
fun AndroidComposeTestRule<*, out ComponentActivity>.pickGalleryImage() {
    val file = File.createTempFile("photo", ".png")
    file.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    val activity = shadowOf(activity)
    activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

/** Clicks the (first) enabled node with the text, once there is one: a busy control ignores clicks. */
fun ComposeTestRule.clickEnabled(text: String, substring: Boolean = false) {
    waitWhileLooping { onAllNodes(hasText(text, substring) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasText(text, substring) and isEnabled()).performScrollTo().performClick()
}

/** Picks an entry of the open chat's actions menu. */
fun ComposeTestRule.chatMenu(entry: String) {
    onNodeWithContentDescription("Действия").performClick()
    onNode(hasText(entry) and hasAnyAncestor(isPopup())).performClick()
}

/** Clicks a root tab (its name may also stand in the tab's own screen). */
fun ComposeTestRule.openTab(name: String) =
    onNode(hasText(name) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

/** The microphone is granted and the speech onboarding done, as after a first launch. */
fun passSpeechOnboarding() {
    val context = ApplicationProvider.getApplicationContext<Context>()
    shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    context.getSharedPreferences("rmk_speech_first_launch", Context.MODE_PRIVATE).edit().putBoolean("complete", true).commit()
}
