package com.norvitra.rmk.employee

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * The app's root: the theme from ThemeStore, then the login screen while there is no session.
 */
@Composable
fun RMKEmployeeApp() {
    val store = rememberPlatformStore()
    val palette = remember(store) { ThemeStore(store).load() }
    val textColor = schemeTextColor(palette)
    val client = remember { createPlatformHttpClient() }
    DisposableEffect(client) { onDispose { client.close() } }
    val auth = remember(client) { CrmAuth(client) }
    var session by remember { mutableStateOf<EmployeeSession?>(null) }

    ConfigureSystemBars(palette.darkText)
    Box(Modifier.fillMaxSize().background(palette.background)) {
        val current = session
        if (current == null) {
            EmployeeLoginScreen(auth, palette, textColor, onLoggedIn = { session = it })
        } else {
            Text(current.profile.fullName, color = textColor, modifier = Modifier.safeDrawingPadding())
        }
    }
}
