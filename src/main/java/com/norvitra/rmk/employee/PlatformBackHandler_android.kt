/*
 * Routes system back presses to onBack through androidx BackHandler, only while enabled.
 */
package com.norvitra.rmk.employee

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
    BackHandler(enabled = enabled, onBack = onBack)
}
