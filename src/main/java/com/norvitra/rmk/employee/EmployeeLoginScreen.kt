/*
 * Renders the employee sign-in form and its two dialogs, all driven by local Compose state.
 * Pressing the button runs loginEmployee on the composition's coroutine scope. Success hands the
 * session to onLoggedIn, an EmployeeNotRegisteredException opens the not-found dialog, and any
 * other failure shows its message under the fields. The recovery dialog starts from the e-mail
 * typed so far and can itself raise the not-found dialog through a callback. The top-level helpers
 * at the end read and write the MutableState holders passed to them.
 */
package com.norvitra.rmk.employee

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Corporate e-mail and password into CrmAuth; the forgot-password and not-registered dialogs.
 */
@Composable
internal fun EmployeeLoginScreen(
    auth: CrmAuth,
    palette: ThemePalette,
    textColor: Color,
    onLoggedIn: (EmployeeSession) -> Unit,
) {
    // Coroutines launched here are cancelled when the screen leaves the composition, so a login
    // still running ends with it.
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Inline error under the fields; null hides it.
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    // Message of the not-found dialog; a non-null value both holds the text and keeps that dialog
    // open.
    var notRegistered by remember { mutableStateOf<String?>(null) }
    var recoveryOpen by remember { mutableStateOf(false) }
    // Button colours follow the palette's tapBorder accent, with the content colour derived from
    // it.
    val buttonColors = ButtonDefaults.buttonColors(
        containerColor = palette.tapBorder,
        contentColor = contrastingContentColor(palette.tapBorder),
    )

    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Вход для сотрудников", color = textColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // Typing in either field clears the previous error, so a stale message never sits next to
        // changed input.
        OutlinedTextField(
            value = email,
            onValueChange = { email = it; error = null },
            label = { Text("Корпоративная почта") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it; error = null },
            label = { Text("Пароль") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // Drawn only while error is non-null; the fixed red does not follow the palette.
        error?.let { Text(it, color = Color(0xFFD84343)) }
        // loading is set before the launch and disables the button, so a second tap cannot start a
        // parallel login.
        Button(
            onClick = {
                loading = true
                scope.launch {
                    // loginEmployee yields a Result. Success passes the session straight to
                    // onLoggedIn. An EmployeeNotRegisteredException goes to the dialog, and any
                    // other failure goes to the inline error, with fallback text when its message
                    // is null.
                    auth.loginEmployee(email, password)
                        .onSuccess(onLoggedIn)
                        .onFailure { e ->
                            if (e is EmployeeNotRegisteredException) notRegistered = e.message
                            else error = e.message ?: "Не удалось войти"
                        }
                    // Cleared after either outcome, which re-enables the button and restores its
                    // label.
                    loading = false
                }
            },
            enabled = !loading,
            colors = buttonColors,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (loading) "Вход…" else "Войти") }
        // Only opens the dialog; nothing is sent until the dialog's own button is pressed.
        TextButton(onClick = { recoveryOpen = true }) { Text("Забыли пароль?", color = textColor) }
    }

    // Shown over the form while recoveryOpen is true; Close, an outside tap and the not-registered
    // callback all set it back to false.
    if (recoveryOpen) {
        // Passes the e-mail typed so far; a not-registered answer closes this dialog and hands its
        // message to the not-found dialog below.
        PasswordRecoveryDialog(
            auth = auth,
            initialEmail = email,
            onEmployeeNotRegistered = { recoveryOpen = false; notRegistered = it },
            onDismiss = { recoveryOpen = false },
        )
    }
    // Stays until OK or an outside tap sets notRegistered back to null; both the login and the
    // recovery path can open it.
    notRegistered?.let { message ->
        AlertDialog(
            onDismissRequest = { notRegistered = null },
            title = { Text("Сотрудник не найден") },
            text = { Text(message) },
            confirmButton = { TextButton(onClick = { notRegistered = null }) { Text("ОК") } },
        )
    }
}

/**
 * Keeps its own e-mail, message, error and loading state in MutableState holders and hands them to
 * requestEmployeePasswordReset, launched on this dialog's own coroutine scope.
 */
@Composable
private fun PasswordRecoveryDialog(
    auth: CrmAuth,
    initialEmail: String,
    onEmployeeNotRegistered: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Seeded once when the dialog enters the composition. Later edits of the login field do not
    // reach it, and edits here do not change the login field.
    val emailState = remember { mutableStateOf(initialEmail) }
    val messageState = remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf("") }
    val loadingState = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Восстановление пароля") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = emailState.value,
                    onValueChange = { emailState.value = it },
                    label = { Text("Корпоративная почта") },
                    singleLine = true,
                )
                // An empty string hides the text, so clearing both before each request removes the
                // previous result.
                if (messageState.value.isNotEmpty()) Text(messageState.value)
                if (errorState.value.isNotEmpty()) Text(errorState.value, color = Color(0xFFD84343))
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    messageState.value = ""
                    errorState.value = ""
                    loadingState.value = true
                    scope.launch {
                        // Message and error were cleared and loading set just before this launch;
                        // the send button stays disabled while loadingState is true.
                        requestEmployeePasswordReset(auth, emailState, messageState, onEmployeeNotRegistered, errorState, loadingState)
                    }
                },
                enabled = !loadingState.value,
            ) { Text("Отправить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
    )
}

/**
 * Reads the recovery e-mail from its holder. This function and the three setters below work on
 * plain MutableState, outside any composable.
 */
internal fun passwordRecoveryEmail(emailState: MutableState<String>): String = emailState.value

internal fun setPasswordRecoveryMessage(messageState: MutableState<String>, message: String) {
    messageState.value = message
}

internal fun setPasswordRecoveryError(errorState: MutableState<String>, error: String) {
    errorState.value = error
}

internal fun setPasswordRecoveryLoading(loadingState: MutableState<Boolean>, loading: Boolean) {
    loadingState.value = loading
}
