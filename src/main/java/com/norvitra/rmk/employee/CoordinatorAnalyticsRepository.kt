/*
 * Fetches the coordinator's contractor analytics from the CRM endpoint using the session's bearer
 * token. It returns the decoded body when the status is a success and otherwise throws with an
 * error message.
 */
package com.norvitra.rmk.employee

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.http.isSuccess

class CoordinatorAnalyticsRepository(
    private val session: EmployeeSession,
    private val client: HttpClient = createPlatformHttpClient(),
) {
    suspend fun load(): CoordinatorContractorAnalytics {
        val response = client.get("$CRM_BASE_URL/employees/analytics/contractors") {
            bearerAuth(session.accessToken)
        }
        if (response.status.isSuccess()) {
            return response.body<CoordinatorContractorAnalytics>()
        }

        // Prefer the server's error detail; fall back to a message with the status code.
        val errorMessage = runCatching {
            response.body<ApiError>().detail
        }.getOrNull() ?: "Не удалось загрузить аналитику (${response.status.value})"

        // error throws an IllegalStateException, so load never returns normally on a failed status
        // and callers must catch it.
        error(errorMessage)
    }

    fun close() {
        client.close()
    }
}
