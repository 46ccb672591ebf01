/*
 * Provides the shared speech coordinator to composables through a static composition local;
 * reading it with no provider throws.
 */
@file:JvmName("SpeechCoordinatorKt")

package com.norvitra.rmk.employee

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalSpeechCoordinator: ProvidableCompositionLocal<SpeechCoordinator> = staticCompositionLocalOf<SpeechCoordinator> {
    error("SpeechCoordinator is not installed")
}
