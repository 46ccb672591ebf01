/*
 * Sets status and navigation bar icon tone from Compose on the hosting Activity window.
 */
package com.norvitra.rmk.employee

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

@Composable
internal fun ConfigureSystemBars(darkIcons: Boolean) {
    val view = LocalView.current
    // Previews run in edit mode, so nothing is applied there.
    if (view.isInEditMode) return
    
    // Reruns whenever view or darkIcons changes; disposal restores nothing.
    DisposableEffect(view, darkIcons) {
        // A non-Activity context yields null, leaving the bars untouched.
        val window = (view.context as? Activity)?.window
        if (window != null) {
            val insetsController = WindowCompat.getInsetsController(window, view)
            insetsController.isAppearanceLightStatusBars = darkIcons
            insetsController.isAppearanceLightNavigationBars = darkIcons
        }
        onDispose { }
    }
}
