/*
 * Signs an employee in through a two-step exchange and requests password resets, returning each
 * outcome as a Result. loginEmployee checks the input and posts the credentials to the CRM. It
 * then sends the CRM-issued Matrix login token to the homeserver named in the reply and merges
 * both replies into one EmployeeSession. requestPasswordReset uses the same email check and error
 * handling. Any exception thrown inside runCatching, including a validation failure, becomes
 * Result.failure instead of escaping.
 */
package com.norvitra.rmk.employee

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Вход сотрудника через CRM: /auth/employee/login отдаёт профиль и токен для входа в Matrix, дальше вход в Matrix по этому токену.
 * /auth/employee/password/forgot запрашивает сброс пароля.
 */
class CrmAuth(private val client: HttpClient) {

    suspend fun loginEmployee(email: String, password: String): Result<EmployeeSession> = runCatching {
        // If the normalizer returns null, the call stops here and no request is sent.
        val normalizedEmail = normalizeEmployeeEmail(email)
            ?: error("Введите корпоративную почту полностью")
        check(password.isNotEmpty()) { "Введите пароль" }

        val loginResponse = client.post("$CRM_BASE_URL/auth/employee/login") {
            contentType(ContentType.Application.Json)
            setBody(EmployeeLoginRequest(email = normalizedEmail, password = password))
        }
        if (!loginResponse.status.isSuccess()) {
            // The server's detail text is preferred; an unreadable or blank error body falls back
            // to the status code, so a 502 yields "Ошибка сервера (502)".
            val detail = runCatching { loginResponse.body<ApiError>().detail }.getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: "Ошибка сервера (${loginResponse.status.value})"
            // Only a 404 becomes EmployeeNotRegisteredException, so callers can tell an unknown
            // employee apart from other failures; every other status becomes an
            // IllegalStateException.
            if (loginResponse.status == HttpStatusCode.NotFound) {
                throw EmployeeNotRegisteredException(detail)
            }
            error(detail)
        }
        val auth: AuthResponse = loginResponse.body()

        // Trimming trailing slashes means a homeserver URL that ends in "/" does not produce a
        // doubled slash before _matrix.
        val matrixLoginUrl = auth.homeserverUrl.trimEnd('/') + "/_matrix/client/v3/login"
        val matrixResponse = client.post(matrixLoginUrl) {
            contentType(ContentType.Application.Json)
            // Only the CRM token is sent to the homeserver; the password is never posted there.
            setBody(MatrixLoginPayload(token = auth.matrixLogin.token))
        }
        if (!matrixResponse.status.isSuccess()) {
            val detail = runCatching { matrixResponse.body<ApiError>().detail }.getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: "Ошибка Matrix (${matrixResponse.status.value})"
            error(detail)
        }
        val matrixOrg = matrixResponse.body<MatrixSessionResponse>()

        // homeserverUrl is stored untrimmed, as the CRM returned it. The entered password is
        // carried unchanged as desktopPassword. roleKeys is collected into a set, so duplicate
        // keys collapse, while rolesLabel keeps every role name in order, e.g. roles named A and B
        // give "A, B".
        EmployeeSession(
            accessToken = matrixOrg.accessToken,
            deviceId = matrixOrg.deviceId,
            userId = matrixOrg.userId,
            homeserverUrl = auth.homeserverUrl,
            profile = EmployeeProfile(
                accountId = auth.accountId,
                fullName = auth.fullName.orEmpty(),
                corporateEmail = auth.corporateEmail.orEmpty(),
                phone = auth.phone,
                rolesLabel = auth.roles.joinToString(", ") { it.name },
                roleKeys = auth.roles.mapTo(mutableSetOf()) { it.roleKey },
                managerCode = auth.managerCode,
                permissions = auth.permissions.toSet(),
                nameConfirmed = auth.nameConfirmed,
                phoneConfirmed = auth.phoneConfirmed,
            ),
            desktopPassword = password,
        )
    }

    /**
     * Запрашивает сброс пароля через /auth/employee/password/forgot и возвращает сообщение сервера.
     */
    suspend fun requestPasswordReset(email: String): Result<String> = runCatching {
        val normalizedEmail = normalizeEmployeeEmail(email)
            ?: error("Введите корпоративную почту полностью")
        val response = client.post("$CRM_BASE_URL/auth/employee/password/forgot") {
            contentType(ContentType.Application.Json)
            setBody(EmployeePasswordEmailRequest(email = normalizedEmail))
        }
        if (!response.status.isSuccess()) {
            val detail = runCatching { response.body<ApiError>().detail }.getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: "Ошибка сервера (${response.status.value})"
            // As in login, only a 404 maps to EmployeeNotRegisteredException.
            if (response.status == HttpStatusCode.NotFound) {
                throw EmployeeNotRegisteredException(detail)
            }
            error(detail)
        }
        // On success, only the server's message string is returned to the caller.
        response.body<EmployeePasswordEmailResponse>().message
    }
}
