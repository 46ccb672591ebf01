/*
 * Fetches the employee's task list with the session's access token as a bearer token, decoding a
 * 2xx body into EmployeeTask values. Any other status makes load() throw IllegalStateException
 * through error().
 */
package com.norvitra.rmk.employee

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable

@Serializable
private data class EmployeeTaskApiError(val detail: String? = null)

class EmployeeTasksRepository(
    private val session: EmployeeSession,
    private val client: HttpClient = createPlatformHttpClient(),
) {
    /**
     * Network failures, and a 2xx body that does not decode, propagate to the caller as thrown
     * exceptions.
     */
    suspend fun load(): List<EmployeeTask> {
        val response = client.get("$CRM_BASE_URL/employees/tasks") {
            bearerAuth(session.accessToken)
        }
        if (response.status.isSuccess()) {
            return response.body()
        }

        // Prefer the server's error detail; fall back to a generic message with the status code
        val detail = runCatching { response.body<EmployeeTaskApiError>().detail }.getOrNull()
        error(detail ?: "Не удалось загрузить задачи (${response.status.value})")
    }

    /**
     * Closes the client even when the caller passed it in.
     */
    fun close() {
        client.close()
    }
}
