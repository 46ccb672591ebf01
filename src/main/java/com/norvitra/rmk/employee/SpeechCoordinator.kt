/*
 * Press-to-talk speech contract: start records with an accent and optional recipient, end delivers
 * recognized text, and observable state drives the UI.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

interface SpeechCoordinator {
    val phase: State<SpeechPhase>
    val accentColor: State<Color>
    val status: State<String>
    val recipientName: State<String>
    fun pressStart(accentColor: Color, recipientName: String?)
    fun pressEnd(onRecognized: (String) -> Unit)
    fun dismissFailure()
}
