/*
 * Draws the right-hand settings drawer over a dimmed scrim and handles its edits. Name and phone
 * each switch between a read-only row and an editor. Saving goes through saveFullName or
 * savePhone, which close the editor on success after onProfileChanged has received the new
 * profile. A picked photo goes through uploadAvatar, whose returned URL keys the produceState that
 * reloads the shown avatar. The presets and the custom editor report whole palettes through
 * onPaletteChanged, and both the scrim and the drag handler close the drawer.
 */
package com.norvitra.rmk.employee

import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Colours offered for a custom scheme: background, header and accent pick from these. */
private val customSchemeSwatches = listOf(
    Color(0xFFF4EEE4), Color(0xFFFFFFFF), Color(0xFF1C1F24), Color(0xFF23313F),
    Color(0xFF6B4E2E), Color(0xFF2E6B4F), Color(0xFF3A6EA5), Color(0xFFB5702A), Color(0xFFD84343),
)

/**
 * The settings drawer on the right: the profile (name, phone, photo), the colour scheme, the
 * desktop CRM link with its password, and logout. A drag of more than 70 px to the right closes it.
 */
@Composable
internal fun EmployeeSettingsDrawer(
    session: EmployeeSession,
    repository: EmployeeChatRepository,
    profileApi: CrmEmployeeProfile,
    palette: ThemePalette,
    textColor: Color,
    onProfileChanged: (EmployeeProfile) -> Unit,
    onPaletteChanged: (ThemePalette) -> Unit,
    onLogout: () -> Unit,
    onClose: () -> Unit,
) {
    // Saves run here and are cancelled if the drawer leaves the composition.
    val scope = rememberCoroutineScope()
    // Every displayed profile value comes from session.profile, not from the edit states below.
    val profile = session.profile
    // Running sum of the current horizontal drag, reset by the handler at each start and end.
    val dragX = remember { mutableFloatStateOf(0f) }
    val nameEditorOpen = remember { mutableStateOf(false) }
    // Initial text of the name editor; the edit button refills it from the profile each time.
    val editedName = remember { mutableStateOf(profile.fullName) }
    val nameError = remember { mutableStateOf("") }
    val nameSaving = remember { mutableStateOf(false) }
    val phoneEditorOpen = remember { mutableStateOf(false) }
    // Holds digits only; the visual transformation adds the +7 mask for display.
    val editedPhone = remember { mutableStateOf(russianPhoneInputDigits(profile.phone)) }
    val phoneError = remember { mutableStateOf("") }
    val phoneSaving = remember { mutableStateOf(false) }
    val avatarError = remember { mutableStateOf("") }
    val avatarUploading = remember { mutableStateOf(false) }
    // URL of a photo uploaded in this drawer; null until the first success.
    val avatarUrl = remember { mutableStateOf<String?>(null) }
    // The own photo: the one just set, else the homeserver's; the initials stand until it loads.
    val avatar by produceState<ImageBitmap?>(null, avatarUrl.value) {
        // Any failure in lookup, download or decoding yields null, so the initials stay;
        // decodeByteArray also returns null for bytes it cannot read.
        value = (avatarUrl.value ?: runCatching { repository.ownAvatarUrl() }.getOrNull())?.let { mxc ->
            runCatching { repository.mediaBytes(mxc) }.getOrNull()?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
        }
    }
    val copy = rememberClipboardCopier()
    // Each picked image clears the old error, marks the upload busy and uploads on the drawer's
    // scope.
    val picker = rememberAttachmentPicker { picked ->
        avatarUploading.value = true
        avatarError.value = ""
        scope.launch { uploadAvatar({ avatarUrl.value = it }, repository, picked, avatarError, avatarUploading) }
    }
    val accent = ButtonDefaults.buttonColors(containerColor = palette.tapBorder, contentColor = contrastingContentColor(palette.tapBorder))

    Box(Modifier.fillMaxSize()) {
        // Tapping the dimmed area outside the panel closes the drawer.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).clickable(onClick = onClose))
        // The panel takes 90 % of the width on the right; pointerInput keyed on Unit installs the
        // drag handler once.
        Surface(
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().fillMaxWidth(0.9f)
                .pointerInput(Unit) { with(SettingsDrawerDragHandler(dragX, onClose)) { invoke() } },
            color = palette.background,
        ) {
            // The content scrolls, so every section stays reachable on short screens.
            Column(
                Modifier.safeDrawingPadding().padding(16.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box(Modifier.size(56.dp).clip(CircleShape).background(palette.roomsHeader), contentAlignment = Alignment.Center) {
                        // The photo is cropped to the circle; until it loads, the initials stand
                        // on the header colour.
                        avatar?.let { Image(it, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize()) }
                            ?: Text(employeeInitials(profile.fullName), color = contrastingContentColor(palette.roomsHeader), fontSize = 20.sp, fontWeight = FontWeight.Black)
                    }
                    Column(Modifier.weight(1f)) {
                        Text(profile.fullName, color = textColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(profile.rolesLabel, color = textColor.copy(alpha = 0.7f), fontSize = 12.sp)
                        Text(profile.corporateEmail, color = textColor.copy(alpha = 0.7f), fontSize = 12.sp)
                    }
                }
                // Disabled during an upload, so a second pick cannot start another one.
                TextButton(onClick = picker.openGallery, enabled = !avatarUploading.value) {
                    Text(if (avatarUploading.value) "Загрузка фото…" else "Сменить фото", color = palette.tapBorder)
                }
                // Stays shown once any upload in this drawer has succeeded.
                if (avatarUrl.value != null) Text("Фото обновлено", color = textColor.copy(alpha = 0.7f), fontSize = 12.sp)
                if (avatarError.value.isNotEmpty()) Text(avatarError.value, color = organizerDeleteRed, fontSize = 12.sp)

                SettingsSectionTitle("ФИО", textColor)
                if (nameEditorOpen.value) {
                    // Typing clears the validation or server error.
                    OutlinedTextField(editedName.value, { editedName.value = it; nameError.value = "" }, label = { Text("Фамилия Имя Отчество") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    if (nameError.value.isNotEmpty()) Text(nameError.value, color = organizerDeleteRed, fontSize = 12.sp)
                    // The name is normalized first. Null means it failed the check and nothing is
                    // sent; otherwise the normalized form, not the raw text, is saved.
                    Button(
                        onClick = {
                            val normalized = normalizeFullNameForUi(editedName.value)
                            if (normalized == null) {
                                nameError.value = "Введите фамилию и имя буквами"
                            } else {
                                nameSaving.value = true
                                scope.launch {
                                    // onSuccess returns the same Result, so saveFullName still
                                    // sees success or failure after onProfileChanged has run.
                                    saveFullName({ name -> profileApi.update(session, name).onSuccess(onProfileChanged) }, normalized, nameEditorOpen, nameError, nameSaving)
                                }
                            }
                        },
                        enabled = !nameSaving.value,
                        colors = accent,
                    ) { Text("Сохранить ФИО") }
                } else {
                    // Reopening resets the text to the saved name, dropping any earlier unsaved
                    // edit.
                    SettingsValueRow(profile.fullName, textColor, palette) { editedName.value = profile.fullName; nameEditorOpen.value = true }
                }

                SettingsSectionTitle("Телефон", textColor)
                if (phoneEditorOpen.value) {
                    // Each change is reduced to digits again, so pasted formatting is stripped,
                    // and the error clears on edit.
                    OutlinedTextField(
                        editedPhone.value,
                        { editedPhone.value = russianPhoneInputDigits(it); phoneError.value = "" },
                        label = { Text("Телефон") },
                        singleLine = true,
                        visualTransformation = RussianPhoneInputTransformation,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    if (phoneError.value.isNotEmpty()) Text(phoneError.value, color = organizerDeleteRed, fontSize = 12.sp)
                    // No check runs before the request; the digits are sent and the server's
                    // answer decides.
                    Button(
                        onClick = {
                            phoneSaving.value = true
                            scope.launch {
                                savePhone({ phone -> profileApi.updatePhone(session, phone).onSuccess(onProfileChanged) }, editedPhone, phoneEditorOpen, phoneError, phoneSaving)
                            }
                        },
                        enabled = !phoneSaving.value,
                        colors = accent,
                    ) { Text("Сохранить телефон") }
                } else {
                    // Shows the saved phone through the same formatter the editor uses.
                    SettingsValueRow(formatRussianPhoneInput(profile.phone), textColor, palette) {
                        editedPhone.value = russianPhoneInputDigits(profile.phone)
                        phoneEditorOpen.value = true
                    }
                }

                SettingsSectionTitle("Цветовая схема", textColor)
                // Tapping a row sends that preset unchanged.
                themePresets.forEach { preset ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onPaletteChanged(preset) }
                            .background(preset.background, RoundedCornerShape(10.dp)).padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(18.dp).background(preset.roomsHeader, CircleShape))
                        Box(Modifier.padding(start = 4.dp).size(18.dp).background(preset.tapBorder, CircleShape))
                        Text(preset.name, color = schemeTextColor(preset), modifier = Modifier.weight(1f).padding(start = 10.dp))
                        // The tick appears only when the active palette equals the preset, so a
                        // custom palette shows none.
                        if (preset == palette) Text("✓", color = schemeTextColor(preset), fontWeight = FontWeight.Black)
                    }
                }
                CustomSchemeEditor(palette, textColor, onPaletteChanged)

                SettingsSectionTitle("CRM на компьютере", textColor)
                // The link is shown as text and can be copied through the clipboard helper.
                Text(DESKTOP_APP_URL, color = textColor)
                TextButton(onClick = { copy(DESKTOP_APP_URL) }) { Text("Скопировать ссылку", color = palette.tapBorder) }
                // The password copy button only appears when the session carries a non-empty
                // desktop password.
                if (session.desktopPassword.isNotEmpty()) {
                    Text("Пароль для входа — тот же, что в приложении", color = textColor.copy(alpha = 0.7f), fontSize = 12.sp)
                    TextButton(onClick = { copy(session.desktopPassword) }) { Text("Скопировать пароль", color = palette.tapBorder) }
                }

                // What logout does is left entirely to the caller.
                Button(onClick = onLogout, colors = ButtonDefaults.buttonColors(containerColor = organizerDeleteRed, contentColor = Color.White), modifier = Modifier.fillMaxWidth()) {
                    Text("Выйти")
                }
            }
        }
    }
}

@Composable
private fun SettingsSectionTitle(title: String, textColor: Color) {
    Text(title, color = textColor.copy(alpha = 0.6f), fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
}

/**
 * A read-only value with an edit button; onEdit opens the matching editor.
 */
@Composable
private fun SettingsValueRow(value: String, textColor: Color, palette: ThemePalette, onEdit: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(value, color = textColor, modifier = Modifier.weight(1f))
        TextButton(onClick = onEdit) { Text("Изменить", color = palette.tapBorder) }
    }
}

/**
 * Shows the phone field's national digits as `+7 (903) 771-20-45`; the cursor keeps its place
 * among the digits, so a digit typed or erased is the one at the cursor.
 */
private val RussianPhoneInputTransformation = VisualTransformation { digits ->
    val formatted = formatRussianPhoneInput(digits.text)
    // Indexes of the digits after the "+7 (" prefix, so the country 7 is never a cursor stop. For
    // the ten-digit example above they are 4–6, 9–11, 13–14 and 16–17.
    val digitPositions = formatted.indices.filter { it >= "+7 (".length && formatted[it].isDigit() }
    TransformedText(AnnotatedString(formatted), object : OffsetMapping {
        // Original offset n maps to the n-th digit position, so offset 3 lands at 9, just past ")
        // ". Offsets past the digits, such as the end offset 10, map to the full length 18.
        override fun originalToTransformed(offset: Int) = digitPositions.getOrElse(offset) { formatted.length }
        // Counts the digits before the transformed offset, so offsets 8 and 9 both give 3.
        override fun transformedToOriginal(offset: Int) = digitPositions.count { it < offset }
    })
}

/**
 * "Своя схема": background, header and accent picked from the swatches, with dark or light text.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CustomSchemeEditor(palette: ThemePalette, textColor: Color, onPaletteChanged: (ThemePalette) -> Unit) {
    // A preset is renamed before editing, so any swatch change yields a palette equal to no
    // preset; an already custom palette is edited as it is.
    val custom = if (palette in themePresets) palette.copy(name = "Своя схема") else palette
    Surface(shape = RoundedCornerShape(10.dp), color = palette.background, border = BorderStroke(1.dp, textColor.copy(alpha = 0.2f))) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Своя схема", color = textColor, fontWeight = FontWeight.Bold)
            // Each row pairs a label with a copy that changes one colour of the custom palette.
            listOf(
                "Фон" to { color: Color -> custom.copy(background = color) },
                "Шапка" to { color: Color -> custom.copy(roomsHeader = color) },
                "Акцент" to { color: Color -> custom.copy(tapBorder = color) },
            ).forEach { (label, change) ->
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(label, color = textColor, fontSize = 12.sp, modifier = Modifier.size(width = 52.dp, height = 20.dp).align(Alignment.CenterVertically))
                    // Each tap sends a whole new palette, keeping the other two colours and the
                    // text setting as they were.
                    customSchemeSwatches.forEach { color ->
                        Box(Modifier.size(22.dp).background(color, CircleShape).clickable { onPaletteChanged(change(color)) })
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Тёмный текст", color = textColor, modifier = Modifier.weight(1f))
                // Switches only darkText and keeps the chosen colours.
                Switch(checked = custom.darkText, onCheckedChange = { onPaletteChanged(custom.copy(darkText = it)) })
            }
        }
    }
}

/**
 * Sums one horizontal drag in dragX. Resetting it at drag start and drag end makes each gesture
 * count from zero, so earlier drags never add up.
 */
private class SettingsDrawerDragHandler(
    private val dragX: MutableFloatState,
    private val onClose: () -> Unit,
) {
    /**
     * Called from pointerInput; detectHorizontalDragGestures handles one gesture after another
     * until that input is cancelled.
     */
    suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragStart = { dragX.floatValue = 0f },
            onDragEnd = {
                // A drag of more than 70 px to the right closes the drawer
                if (dragX.floatValue > 70f) {
                    onClose()
                }
                dragX.floatValue = 0f
            },
        ) { change, dragAmount ->
            dragX.floatValue = dragX.floatValue + dragAmount
            // Consumed so other pointer handlers do not also act on this drag.
            change.consume()
        }
    }
}

/**
 * Takes the save call as a function, so the Result drives the editor state here while the caller
 * decides which API runs.
 */
private suspend fun saveFullName(
    onUpdateFullName: suspend (String) -> Result<EmployeeProfile>,
    normalized: String,
    nameEditorOpen: MutableState<Boolean>,
    nameError: MutableState<String>,
    nameSaving: MutableState<Boolean>,
) {
    // Editor closes only on success; saving flag clears after either outcome, with fallback text
    // for null messages.
    onUpdateFullName(normalized)
        .onSuccess { nameEditorOpen.value = false }
        .onFailure { nameError.value = it.message ?: "Не удалось сохранить ФИО" }
    nameSaving.value = false
}

private suspend fun savePhone(
    onUpdatePhone: suspend (String) -> Result<EmployeeProfile>,
    editedPhone: MutableState<String>,
    phoneEditorOpen: MutableState<Boolean>,
    phoneError: MutableState<String>,
    phoneSaving: MutableState<Boolean>,
) {
    // Sends the phone exactly as edited; editor closes only on success, and the saving flag clears
    // either way.
    onUpdatePhone(editedPhone.value)
        .onSuccess { phoneEditorOpen.value = false }
        .onFailure { phoneError.value = it.message ?: "Не удалось сохранить телефон" }
    phoneSaving.value = false
}

/**
 * The URL returned by setOwnAvatar goes to onAvatarChanged, which in the drawer sets avatarUrl and
 * so reloads the shown photo.
 */
private suspend fun uploadAvatar(
    onAvatarChanged: (String) -> Unit,
    activeRepository: EmployeeChatRepository,
    picked: PickedImage,
    avatarError: MutableState<String>,
    avatarUploading: MutableState<Boolean>,
) {
    // Both preparing and uploading run inside runCatching, so a failure in either shows
    // avatarError; uploading clears afterwards.
    runCatching {
        val image = prepareAvatarImage(picked)
        activeRepository.setOwnAvatar(image)
    }
        .onSuccess { url -> onAvatarChanged(url) }
        .onFailure { avatarError.value = it.message ?: "Не удалось сохранить аватар" }
    // Cleared after either outcome, which re-enables the photo button.
    avatarUploading.value = false
}
