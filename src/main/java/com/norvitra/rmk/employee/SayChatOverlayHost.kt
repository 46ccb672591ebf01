/*
 * Shows the employee chat screen as a full-screen rounded panel over a dimmed backdrop, sliding
 * and fading in from below. Nothing is drawn unless a target, a session and a repository are all
 * present. The system back handler and the chat's own back action both lead to the same dismiss
 * callback, while every other callback goes straight through to the chat screen.
 */
package com.norvitra.rmk.employee

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun SayChatOverlayHost(
    target: EmployeeChatTarget?,
    session: EmployeeSession?,
    repository: EmployeeChatRepository?,
    palette: ThemePalette,
    textColor: Color,
    onOpenChat: (EmployeeChatTarget) -> Unit,
    onDealUpdated: (EmployeeClientCasePreview) -> Unit,
    onClientCaseConverted: (EmployeeClientCasePreview) -> Unit,
    onClientCaseAssigned: () -> Unit,
    onClientCaseArchived: () -> Unit,
    onDismiss: () -> Unit,
) {
    // If any input is null, the function returns before anything else runs, so neither the back
    // handler nor the panel is composed.
    if (target == null || session == null || repository == null) return

    // Called with enabled set to true on every composition that gets past the null check, passing
    // the same dismiss callback the chat uses for its back action.
    PlatformBackHandler(true, onDismiss)

    // Slide by the full height of the content so the overlay enters and leaves from below
    val enter = slideInVertically(animationSpec = tween(320), initialOffsetY = { it }) + fadeIn()
    // Exit mirrors entry but is shorter, 260 ms against 320 ms, and also moves by the full content
    // height.
    val exit = slideOutVertically(animationSpec = tween(260), targetOffsetY = { it }) + fadeOut()

    AnimatedVisibility(
        visible = true,
        enter = enter,
        exit = exit,
    ) {
        // The backdrop is the palette background at 78% opacity. It is inset past the status and
        // navigation bars and then by another 7 dp, so the panel edges stay clear of both system
        // bars.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(palette.background.copy(alpha = 0.78f))
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(7.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // An opaque panel with a 2 dp tap-border outline and a 16 dp shadow with no tonal
            // tint, which sets it apart from the translucent backdrop.
            Surface(
                modifier = Modifier.fillMaxSize(),
                shape = RoundedCornerShape(24.dp),
                color = palette.background,
                tonalElevation = 0.dp,
                shadowElevation = 16.dp,
                border = BorderStroke(2.dp, palette.tapBorder),
            ) {
                // Back inside the chat calls onDismiss, the same callback registered with the back
                // handler above.
                EmployeeChatScreen(
                    target = target,
                    session = session,
                    repository = repository,
                    palette = palette,
                    textColor = textColor,
                    onOpenChat = onOpenChat,
                    onDealUpdated = onDealUpdated,
                    onClientCaseConverted = onClientCaseConverted,
                    onClientCaseAssigned = onClientCaseAssigned,
                    onClientCaseArchived = onClientCaseArchived,
                    onBack = onDismiss,
                )
            }
        }
    }
}
