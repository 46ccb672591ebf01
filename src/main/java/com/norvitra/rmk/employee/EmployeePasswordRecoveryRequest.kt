/*
 * Asks the auth service for a password reset email for the address taken from emailState, then
 * routes the outcome. A success becomes a message, an unregistered employee goes to a callback,
 * and any other failure becomes error text.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

internal suspend fun requestEmployeePasswordReset(
    auth: CrmAuth,
    emailState: MutableState<String>,
    messageState: MutableState<String>,
    onEmployeeNotRegistered: (String) -> Unit,
    errorState: MutableState<String>,
    loadingState: MutableState<Boolean>
) {
    val email = passwordRecoveryEmail(emailState)
    auth.requestPasswordReset(email).onSuccess { message ->
        setPasswordRecoveryMessage(messageState, message)
    }.onFailure { e ->
        if (e is EmployeeNotRegisteredException) {
            onEmployeeNotRegistered(
                e.message ?: "Сотрудник с такой почтой не зарегистрирован в системе. Обратитесь к администратору"
            )
        } else {
            setPasswordRecoveryError(errorState, e.message ?: "Не удалось отправить письмо")
        }
    }
    // Loading is cleared for both success and failure, after the message, callback or error has
    // been handled.
    setPasswordRecoveryLoading(loadingState, false)
}
