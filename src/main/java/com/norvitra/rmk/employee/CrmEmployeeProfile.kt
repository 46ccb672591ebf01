/*
 * Fetches and edits the signed-in employee's CRM profile over HTTP, sending the session's access
 * token as a bearer token. Each of the three calls wraps its work in runCatching, so any thrown
 * error, including a non-success status, comes back as a failed Result. Successful bodies are
 * mapped to EmployeeProfile by toProfile.
 */
package com.norvitra.rmk.employee

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class CrmEmployeeProfile(
    private val client: HttpClient,
) {
    suspend fun load(session: EmployeeSession): Result<EmployeeProfile> = runCatching {
        val response = client.get("$CRM_BASE_URL/auth/me") {
            bearerAuth(session.accessToken)
        }
        if (!response.status.isSuccess()) {
            // Uses the server's detail text when it is non-blank. If the error body can't be
            // parsed or its detail is blank, it falls back to a message that carries the numeric
            // status, such as 500.
            val detail = runCatching { response.body<ApiError>().detail }.getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: "Ошибка сервера (${response.status.value})"
            // Only load gives 401 and 403 their own exception type, so callers can tell a rejected
            // session apart from other failures. update and updatePhone report these statuses as
            // plain errors.
            if (response.status == HttpStatusCode.Unauthorized || response.status == HttpStatusCode.Forbidden) {
                throw EmployeeSessionRejectedException(detail)
            }
            error(detail)
        }
        response.body<EmployeeProfileResponse>().toProfile()
    }

    suspend fun update(session: EmployeeSession, fullName: String): Result<EmployeeProfile> = runCatching {
        val response = client.patch("$CRM_BASE_URL/employees/me/profile") {
            method = HttpMethod.Patch
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(EmployeeProfileUpdateRequest(fullName = fullName))
        }
        if (!response.status.isSuccess()) {
            val detail = runCatching { response.body<ApiError>().detail }.getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: "Ошибка сервера (${response.status.value})"
            error(detail)
        }
        response.body<EmployeeProfileResponse>().toProfile()
    }

    suspend fun updatePhone(session: EmployeeSession, phone: String): Result<EmployeeProfile> = runCatching {
        // The phone is checked before any request is made. If normalizeRussianPhone returns null,
        // the call fails with a format hint and nothing is sent.
        val phoneE164 = normalizeRussianPhone(phone) ?: error("Введите номер в формате +7 999 123-45-67")
        val response = client.patch("$CRM_BASE_URL/employees/me/phone") {
            method = HttpMethod.Patch
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(EmployeePhoneUpdateRequest(phone = phoneE164))
        }
        if (!response.status.isSuccess()) {
            val detail = runCatching { response.body<ApiError>().detail }.getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: "Ошибка сервера (${response.status.value})"
            error(detail)
        }
        response.body<EmployeeProfileResponse>().toProfile()
    }

    /**
     * A null name or email becomes an empty string, while phone and managerCode stay nullable.
     * Roles give both a comma-joined display label, so two roles named A and B become "A, B", and
     * a set of role keys in which duplicates collapse.
     */
    private fun EmployeeProfileResponse.toProfile(): EmployeeProfile =
        EmployeeProfile(
            accountId = accountId,
            fullName = fullName.orEmpty(),
            corporateEmail = corporateEmail.orEmpty(),
            phone = phone,
            rolesLabel = roles.joinToString(", ") { it.name },
            roleKeys = roles.map { it.roleKey }.toSet(),
            managerCode = managerCode,
            permissions = permissions.toSet(),
            nameConfirmed = nameConfirmed,
            phoneConfirmed = phoneConfirmed,
        )
}
