/*
 * Shows a status card pinned to the top of the screen while voice input is active, and draws
 * nothing while the phase is Idle. The heading names the phase in the accent color. The recipient
 * and status lines follow only when they are not blank. The failed phase alone gets a close button
 * wired to onDismiss, so the card stays up until the caller moves the phase back to Idle.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * What the microphone is doing, over the content: recording, transcribing, or why it failed.
 */
@Composable
fun VoiceCaptureOverlay(
    phase: SpeechPhase,
    status: String,
    accentColor: Color,
    recipientName: String,
    palette: ThemePalette,
    onDismiss: () -> Unit,
) {
    // Returning before any layout means Idle adds no full-screen Box over the content beneath.
    if (phase == SpeechPhase.Idle) return
    val textColor = schemeTextColor(palette)
    // safeDrawingPadding keeps the card clear of system bars and cutouts, and the extra 16 dp is a
    // margin inside that area.
    Box(Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp), contentAlignment = Alignment.TopCenter) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = palette.background,
            border = BorderStroke(2.dp, accentColor),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    when (phase) {
                        SpeechPhase.Recording -> "Запись"
                        SpeechPhase.Transcribing -> "Распознавание"
                        else -> "Голосовой ввод не сработал"
                    },
                    color = accentColor,
                    fontWeight = FontWeight.Bold,
                )
                if (recipientName.isNotBlank()) Text("Для: $recipientName", color = textColor)
                if (status.isNotBlank()) Text(status, color = textColor)
                // Recording and Transcribing offer no way to close the card from here.
                if (phase == SpeechPhase.Failed) TextButton(onClick = onDismiss) { Text("Закрыть", color = accentColor) }
            }
        }
    }
}
