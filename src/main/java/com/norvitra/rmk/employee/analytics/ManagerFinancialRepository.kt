/*
 * Fetches a manager's financial analytics and the currency rates from the CRM API at the same
 * time, and combines them into one snapshot. Both requests go through a shared helper that adds
 * the session's bearer token and turns a non-success status into an IllegalStateException. The
 * repository owns its HTTP client until close is called.
 */
package com.norvitra.rmk.employee.analytics

import com.norvitra.rmk.employee.CRM_BASE_URL
import com.norvitra.rmk.employee.EmployeeSession
import com.norvitra.rmk.employee.createPlatformHttpClient
import com.norvitra.rmk.employee.deals.data.DealCurrencyRates
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class ManagerFinancialRepository(
    private val session: EmployeeSession,
    private val client: HttpClient = createPlatformHttpClient()
) {
    /**
     * Inside coroutineScope, if either request throws, the other is cancelled and the exception
     * reaches the caller, so no partial snapshot is returned.
     */
    internal suspend fun load(): ManagerFinancialSnapshot = coroutineScope {
        val analytics = async {
            get<ManagerFinancialAnalytics>(
                url = "$BASE_URL/employees/analytics/financial",
                fallback = "Не удалось загрузить финансовую аналитику"
            )
        }
        val rates = async {
            get<DealCurrencyRates>(
                url = "$BASE_URL/currency-rates",
                fallback = "Не удалось загрузить курсы валют"
            )
        }
        ManagerFinancialSnapshot(
            analytics = analytics.await(),
            rates = rates.await()
        )
    }

    /**
     * The inline, reified type lets body() deserialize into the caller's T.
     */
    private suspend inline fun <reified T> get(
        url: String,
        fallback: String
    ): T {
        val response = client.get(url) {
            bearerAuth(session.accessToken)
        }
        if (!response.status.isSuccess()) {
            // Prefer the server's error detail; otherwise use the fallback message with the status code
            val detail = runCatching { response.body<ManagerFinancialApiError>().detail }.getOrNull()
                ?.takeIf(String::isNotBlank)
            throw IllegalStateException(detail ?: "$fallback (${response.status.value})")
        }
        return response.body()
    }

    /**
     * This also closes the default client, after which load can no longer make requests.
     */
    fun close() = client.close()

    private companion object {
        // The getter reads CRM_BASE_URL again on each access.
        private val BASE_URL get() = CRM_BASE_URL
    }
}
