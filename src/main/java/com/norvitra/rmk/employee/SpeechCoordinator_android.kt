/*
 * Keeps the app behind a setup screen until the microphone decision is saved and the local speech
 * model can be used, then shows the real content. SpeechApplicationGate reads a saved "complete"
 * flag and collects the GigaamEngine state flows. From these it starts model init in an effect and
 * chooses between SpeechSetupScreen and the content. SpeechSetupScreen holds no state of its own:
 * it draws progress and status from its arguments and reports taps through onRetry and onContinue.
 * Once the gate passes, an AndroidSpeechCoordinator is remembered and provided through
 * LocalSpeechCoordinator, and its values feed the VoiceCaptureOverlay drawn over the content.
 */
package com.norvitra.rmk.employee

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.saydo.runtime.DeviceCapabilities
import com.saydo.speech.GigaamEngine

@Composable
/**
 * Speech onboarding gate.
 *
 * Every first launch is blocking until the permission decision is made. After
 * consent, later launches show the setup screen only while the speech model
 * still needs preparing.
 */
fun SpeechApplicationGate(palette: ThemePalette, content: @Composable () -> Unit) {
    // The application context, not the activity, is what the preferences, engine calls and
    // coordinator below receive.
    val context = LocalContext.current.applicationContext
    val preferences = remember {
        context.getSharedPreferences("rmk_speech_first_launch", Context.MODE_PRIVATE)
    }
    // Runs bootstrapRuntimeCapabilities once for this context, during composition and before
    // DeviceCapabilities is read further down; the true it returns is discarded.
    remember(context) { GigaamEngine.bootstrapRuntimeCapabilities(context); true }
    // The flag outlives the process, so it is read once here and after that changes only through
    // this composable's writes.
    var onboardingComplete by remember { mutableStateOf(preferences.getBoolean("complete", false)) }
    // Not saved anywhere, so the rejection message lasts only as long as this state is remembered.
    var permissionRejected by remember { mutableStateOf(false) }
    val ready by GigaamEngine.isReady.collectAsState()
    val loading by GigaamEngine.isLoading.collectAsState()
    val progress by GigaamEngine.progress.collectAsState()
    val error by GigaamEngine.error.collectAsState()
    val supported = DeviceCapabilities.supportsLocalSpeechRecognition
    val runtimeLimited = DeviceCapabilities.is64BitProcess && DeviceCapabilities.isRuntimeLimitedMode
    // The disk check is redone only when ready, loading or error changes, so a finished download
    // is noticed after one of the engine flows moves.
    val modelAvailable = remember(ready, loading, error) {
        GigaamEngine.isModelDownloaded(context)
    }
    // The effect restarts whenever a key changes, so a new error or a change in model availability
    // leads to another init call while the engine is not ready.
    LaunchedEffect(onboardingComplete, supported, modelAvailable, ready, error) {
        // For example, on a later launch with the flag set, the model on disk and no error,
        // downloadNecessary is false but modelAvailable is true, so init still runs.
        val downloadNecessary = !(onboardingComplete && modelAvailable && error == null)
        if (supported && !ready && (downloadNecessary || modelAvailable)) {
            GigaamEngine.init(context)
        }
    }
    // A grant saves the flag and clears the rejection. A denial leaves the flag unset, so the gate
    // stays and shows the rejection text.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            preferences.edit().putBoolean("complete", true).apply()
            onboardingComplete = true
            permissionRejected = false
        } else {
            permissionRejected = true
        }
    }
    // The gate stays before consent, in runtime-limited mode even after consent, and on supported
    // devices that are not ready. The exception is a model already on disk with no error and no
    // load running; then the content shows while the engine finishes.
    val showGate = !onboardingComplete || runtimeLimited ||
        (supported && !ready && !(modelAvailable && error == null && !loading))
    if (showGate) {
        SpeechSetupScreen(
            palette,
            ready,
            loading,
            progress,
            error,
            supported,
            permissionRejected,
            { GigaamEngine.retryAfterRuntimeLimitedMode(context) },
            {
            // On devices without local recognition, onboarding is marked complete without asking
            // for any permission.
            if (!supported) {
                preferences.edit().putBoolean("complete", true).apply()
                onboardingComplete = true
                return@SpeechSetupScreen
            }
            // If the permission was already granted, the system dialog is skipped and the flag is
            // saved at once.
            val granted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED
            if (granted) {
                preferences.edit().putBoolean("complete", true).apply()
                onboardingComplete = true
            } else permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        })
        // Returning here means the coordinator and the content are never created while the gate is
        // showing.
        return
    }
    val coordinatorScope = rememberCoroutineScope()
    // Keyed on palette.tapBorder, so a change in accent colour builds a new coordinator in place
    // of the old one.
    val coordinator = remember(context, coordinatorScope, palette.tapBorder) {
        AndroidSpeechCoordinator(context, coordinatorScope, palette.tapBorder)
    }
    CompositionLocalProvider(LocalSpeechCoordinator provides coordinator) {
        Box(Modifier.fillMaxSize()) {
            content()
            // Placed after content in the Box so it draws on top; dismissing the overlay goes to
            // the coordinator's dismissFailure.
            VoiceCaptureOverlay(
                phase = coordinator.phase.value,
                status = coordinator.status.value,
                accentColor = coordinator.accentColor.value,
                recipientName = coordinator.recipientName.value,
                palette = palette,
                onDismiss = { coordinator.dismissFailure() })
        }
    }
}

/** Blocking first-launch setup screen with progress and actions. */
@Composable
private fun SpeechSetupScreen(
    palette: ThemePalette, ready: Boolean, loading: Boolean, progress: Int, error: String?,
    supported: Boolean, permissionRejected: Boolean,
    onRetry: () -> Unit, onContinue: () -> Unit,
) {
    val textColor = schemeTextColor(palette)
    // A colour that reads well on tapBorder, used for the text of the continue button.
    val contrastContent = contrastingContentColor(palette.tapBorder)
    ConfigureSystemBars(palette.darkText)
    Box(
        Modifier.fillMaxSize().background(palette.background).navigationBarsPadding().padding(24.dp),
    ) {
        Column(
            Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "TALK&GO",
                color = palette.tapBorder,
                fontWeight = FontWeight.Black,
                fontSize = 48.sp,
            )
            Text(
                "Голосовой ввод",
                color = textColor,
                fontWeight = FontWeight.Bold,
                fontSize = 22.sp,
                modifier = Modifier.padding(top = 24.dp),
                textAlign = TextAlign.Center,
            )
            Text(
                "Подготовка займёт немного времени только при первом запуске.",
                color = textColor.copy(alpha = 0.64f), fontSize = 14.sp,
                modifier = Modifier.padding(top = 12.dp, bottom = 28.dp),
                textAlign = TextAlign.Center,
            )
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = palette.roomsHeader.copy(alpha = 0.14f),
                border = BorderStroke(1.dp, palette.tapBorder.copy(alpha = 0.70f)),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(
                    Modifier.padding(18.dp), verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Until the engine is ready the bar stops at 99, so it never shows full too
                    // early; a raw 100 shows as 99 and a raw -5 as 0.
                    val clampedProgress = if (ready) 100 else progress.coerceIn(0, 99)
                    LinearProgressIndicator(
                        progress = { clampedProgress / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        color = palette.tapBorder,
                        trackColor = textColor.copy(alpha = 0.12f),
                    )
                    // Ready wins over error, and error wins over the plain preparing message.
                    Text(
                        when {
                        ready -> "Голосовой ввод готов"
                        error != null -> "Не удалось подготовить голосовой ввод"
                        else -> "Подготовка голосового ввода"
                    }, modifier = Modifier.padding(top = 14.dp),
                        color = if (error == null) textColor else palette.tapBorder,
                        textAlign = TextAlign.Center)
                    Text(
                        "$clampedProgress%", color = textColor.copy(alpha = 0.52f),
                        modifier = Modifier.padding(top = 5.dp), fontSize = 12.sp,
                    )
                    if (permissionRejected) {
                        Text(
                            "Без разрешения микрофона голосовой ввод не работает",
                            color = palette.tapBorder,
                            modifier = Modifier.padding(top = 10.dp),
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                    // An error offers only retry. Continue appears only when ready, or on
                    // unsupported devices. While preparing, no button is shown.
                    if (error != null) {
                        OutlinedButton(onRetry) { Text("Повторить", color = palette.tapBorder) }
                    } else if (ready || !supported) {
                        Button(
                            onContinue,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = palette.tapBorder,
                                contentColor = contrastContent
                            ),
                        ) {
                            // On supported devices the button also asks for the microphone,
                            // because onContinue requests RECORD_AUDIO when it is not yet granted.
                            Text(
                                if (supported) "Разрешить микрофон и продолжить" else "Продолжить",
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}
