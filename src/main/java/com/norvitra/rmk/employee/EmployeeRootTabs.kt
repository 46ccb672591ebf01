/*
 * Builds the employee root screen: a content area that always hosts the CRM content and, on the
 * organizer tab, lays the organizer over it, plus a bottom bar with two tabs and a hold-to-talk
 * mic button between them. Holding the mic starts capture through the speech coordinator, and
 * releasing it passes back recognized text; non-blank text opens a dialog that offers a note or a
 * task. A note is appended to platform storage and bumps a revision counter handed to the
 * organizer. A task is parked as a pending voice result and the organizer tab is selected. The
 * bar's measured height is fed back as bottom insets that the content area consumes.
 */
package com.norvitra.rmk.employee

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.zIndex

/**
 * Hoists all cross-component state here, while the active tab itself stays with the caller, so
 * every tab switch, including the one after choosing a task, goes out through onTabSelected.
 */
@Composable
fun EmployeeRootTabsHost(
    activeTab: EmployeeRootTab,
    palette: ThemePalette,
    organizerOwnerKey: String,
    onTabSelected: (EmployeeRootTab) -> Unit,
    crmContent: @Composable BoxScope.() -> Unit,
) {
    val density = LocalDensity.current
    val speechCoordinator = LocalSpeechCoordinator.current
    val store = rememberPlatformStore()
    // Starts at 0.dp until the bar is first measured, so the first frame consumes no bottom
    // insets.
    val bottomBarHeightDp = remember { mutableStateOf(0.dp) }
    // Non-null shows the recognition dialog with this text, and null hides it.
    val pressedResult = remember { mutableStateOf<String?>(null) }
    // Pending text for the organizer, passed as voiceResult until OrganizerScreen calls
    // onVoiceResultConsumed, which clears it.
    val organizerResult = remember { mutableStateOf<String?>(null) }
    // Incremented after each successful note append and passed as externalStorageRevision, so the
    // organizer receives a new number whenever storage changed outside it.
    val organizerRevision = remember { mutableIntStateOf(0) }
    // Insets taken by the bottom tab bar, consumed by the content area above it.
    val protectedInsets = remember(bottomBarHeightDp.value) {
        PaddingValues(bottom = bottomBarHeightDp.value)
    }
    Column(Modifier.fillMaxSize().background(palette.background)) {
        // weight(1f) gives this area all the height the bottom bar leaves, so the two never
        // overlap.
        Box(
            Modifier.weight(1f).fillMaxWidth().consumeWindowInsets(protectedInsets),
        ) {
            // The CRM content stays in composition on both tabs, so its remembered state survives
            // switching. On the organizer tab its semantics are cleared so accessibility services
            // do not reach the covered CRM.
            Box(
                Modifier.matchParentSize().then(
                    if (activeTab == EmployeeRootTab.Organizer) Modifier.clearAndSetSemantics {}
                    else Modifier,
                ),
            ) {
                crmContent()
            }
            if (activeTab == EmployeeRootTab.Organizer) {
                // Fills the same box and draws above the CRM layer because of the high zIndex.
                OrganizerScreen(
                    ownerKey = organizerOwnerKey,
                    theme = palette,
                    externalStorageRevision = organizerRevision.intValue,
                    voiceResult = organizerResult.value,
                    onVoiceResultConsumed = { organizerResult.value = null },
                    onOpenRmkCrm = { onTabSelected(EmployeeRootTab.RmkCrm) },
                    modifier = Modifier.matchParentSize().zIndex(100f),
                )
            }
        }
        EmployeeRootTabs(
            activeTab = activeTab,
            background = palette.background,
            accent = palette.roomsHeader,
            secondaryAccent = palette.tapBorder,
            onTabSelected = onTabSelected,
            onMicPressStart = {
                pressedResult.value = null
                organizerResult.value = null
                speechCoordinator.pressStart(palette.tapBorder, null)
            },
            onMicPressEnd = {
                speechCoordinator.pressEnd { recognized ->
                    val text = recognized.trim().takeIf { it.isNotBlank() }
                    if (text != null) pressedResult.value = text
                }
            },
            modifier = Modifier.onSizeChanged { size ->
                val measuredHeight = with(density) { size.height.toDp() }
                if (measuredHeight != bottomBarHeightDp.value) {
                    bottomBarHeightDp.value = measuredHeight
                }
            },
        )
    }
    // The dialog stays composed for as long as pressedResult holds text.
    pressedResult.value?.let { text ->
        VoiceRecognitionResultDialog(
            text = text,
            palette = palette,
            onDismiss = { pressedResult.value = null },
            onCreateNote = {
                if (appendOrganizerNote(store, organizerOwnerKey, text)) {
                    organizerRevision.intValue += 1
                }
                pressedResult.value = null
            },
            onCreateTask = {
                organizerResult.value = text
                pressedResult.value = null
                onTabSelected(EmployeeRootTab.Organizer)
            },
        )
    }
}

/**
 * Lays out the CRM tab, then the mic button, then the organizer tab. The two tabs split equally
 * the width left after the fixed-size button.
 */
@Composable
private fun EmployeeRootTabs(
    activeTab: EmployeeRootTab,
    background: Color,
    accent: Color,
    secondaryAccent: Color,
    onTabSelected: (EmployeeRootTab) -> Unit,
    onMicPressStart: () -> Unit,
    onMicPressEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier.fillMaxWidth().background(background)) {
        // The navigation-bar padding sits inside the outer background, so the bar colour extends
        // under the system navigation bar. selectableGroup groups the two tabs for accessibility.
        Row(
            Modifier.fillMaxWidth()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(vertical = 5.dp)
                .selectableGroup(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            EmployeeRootTabCell(
                label = "РМК CRM",
                selected = activeTab == EmployeeRootTab.RmkCrm,
                accent = accent,
                onClick = { onTabSelected(EmployeeRootTab.RmkCrm) },
                modifier = Modifier.weight(1f),
            )
            EmployeeRootMicButton(
                accent = secondaryAccent,
                background = background,
                onPressStart = onMicPressStart,
                onPressEnd = onMicPressEnd,
            )
            EmployeeRootTabCell(
                label = "Органайзер",
                selected = activeTab == EmployeeRootTab.Organizer,
                accent = accent,
                onClick = { onTabSelected(EmployeeRootTab.Organizer) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun EmployeeRootTabCell(
    label: String,
    selected: Boolean,
    accent: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The selected tab uses the full accent and the other uses it at 55% alpha, with a 250 ms fade
    // between them.
    val color by animateColorAsState(
        targetValue = if (selected) accent else accent.copy(alpha = .55f),
        animationSpec = tween(250),
        label = "employeeRootTabColor",
    )
    // With selectable and Role.Tab, accessibility services announce the tab state. Tapping the
    // already selected tab still calls onClick.
    Box(
        modifier.heightIn(min = 46.dp).selectable(
            selected = selected,
            role = Role.Tab,
            onClick = onClick,
        ),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Reports press and release separately instead of a click, so the caller can record for as long as
 * the button is held.
 */
@Composable
private fun EmployeeRootMicButton(
    accent: Color,
    background: Color,
    onPressStart: () -> Unit,
    onPressEnd: () -> Unit,
) {
    // Drives only the button's look: fill and border width.
    val pressed = remember { mutableStateOf(false) }
    // The gesture below starts once, so it reads the latest callbacks through these states.
    val currentOnPressStart by rememberUpdatedState(onPressStart)
    val currentOnPressEnd by rememberUpdatedState(onPressEnd)
    Surface(
        modifier = Modifier.padding(horizontal = 4.dp)
            .size(54.dp)
            .shadow(5.dp, CircleShape)
            .pointerInput(Unit) {
                awaitEachGesture {
                    // requireUnconsumed = false lets the gesture start even if another handler
                    // already consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    pressed.value = true
                    currentOnPressStart()
                    // Every change is consumed so no parent reacts to the press. The loop ends
                    // only when no pointer is pressed, so with two fingers down the release fires
                    // after the last one lifts. onPressStart and onPressEnd therefore run once
                    // each per gesture.
                    do {
                        val event = awaitPointerEvent()
                        pressed.value = event.changes.any { it.pressed }
                        event.changes.forEach { it.consume() }
                    } while (event.changes.any { it.pressed })
                    pressed.value = false
                    currentOnPressEnd()
                }
            },
        shape = CircleShape,
        color = if (pressed.value) accent.copy(alpha = .22f).compositeOver(background) else background,
        border = BorderStroke(if (pressed.value) 3.dp else 2.dp, accent),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(
                Icons.Default.Mic,
                contentDescription = "Микрофон",
                modifier = Modifier.size(27.dp),
                tint = accent,
            )
        }
    }
}

/**
 * A modal showing the recognized text. Back, an outside tap and the close button all call
 * onDismiss. The two action buttons only call their callbacks, so clearing the text is left to the
 * caller.
 */
@Composable
private fun VoiceRecognitionResultDialog(
    text: String,
    palette: ThemePalette,
    onDismiss: () -> Unit,
    onCreateNote: () -> Unit,
    onCreateTask: () -> Unit,
) {
    val textColor = schemeTextColor(palette)
    val shape = RoundedCornerShape(22.dp)
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            Modifier.fillMaxWidth().shadow(12.dp, shape),
            shape = shape,
            color = palette.background,
            border = BorderStroke(2.dp, palette.tapBorder),
        ) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "Распознанный текст",
                        modifier = Modifier.weight(1f),
                        color = textColor,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Surface(
                        onClick = onDismiss,
                        modifier = Modifier.size(38.dp),
                        shape = CircleShape,
                        color = palette.tapBorder.copy(alpha = .14f),
                    ) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Icon(
                                Icons.Default.Close,
                                contentDescription = "Закрыть",
                                modifier = Modifier.size(21.dp),
                                tint = textColor,
                            )
                        }
                    }
                }
                // The text box grows from 120 dp to 300 dp and then scrolls. verticalScroll comes
                // before padding, so the padding scrolls together with the text.
                Box(
                    Modifier.fillMaxWidth()
                        .heightIn(min = 120.dp, max = 300.dp)
                        .background(palette.tapBorder.copy(alpha = .1f), RoundedCornerShape(14.dp))
                        .verticalScroll(rememberScrollState())
                        .padding(14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = text,
                        color = textColor,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The note button uses fixed yellow colours regardless of the palette.
                    Button(
                        onClick = onCreateNote,
                        modifier = Modifier.weight(1f).heightIn(min = 52.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFFFD85A),
                            contentColor = Color(0xFF3D3215),
                        ),
                    ) {
                        Text("Создать заметку")
                    }
                    // The task button follows the palette's header colour, with content colour
                    // picked by contrastingContentColor so the label stays readable.
                    Button(
                        onClick = onCreateTask,
                        modifier = Modifier.weight(1f).heightIn(min = 52.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = palette.roomsHeader,
                            contentColor = contrastingContentColor(palette.roomsHeader),
                        ),
                    ) {
                        Text("Создать задачу")
                    }
                }
            }
        }
    }
}
