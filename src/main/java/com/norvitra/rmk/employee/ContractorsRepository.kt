/*
 * Wraps the CRM contractor endpoints in suspend calls that each send the session's bearer token
 * and return the decoded body on success. Any other status goes through one shared failure path
 * that throws. Reads cover the contractor list, the managers, the summary and lookup by INN.
 * Writes post a new contractor or patch one that is addressed by its URL-encoded INN. The
 * repository holds the HTTP client, injected or created by default, and close releases it, so
 * close should be the last call made.
 */
package com.norvitra.rmk.employee

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess

/**
 * The token is read from the session on every request, so a token that changes in the session is
 * used without rebuilding the repository.
 */
class ContractorsRepository(
    private val session: EmployeeSession,
    private val client: HttpClient = createPlatformHttpClient(),
) {
    suspend fun load(): List<ContractorCompany> {
        val response = client.get("$CRM_BASE_URL/contractors") {
            bearerAuth(session.accessToken)
        }
        // Any 2xx status decodes the body as the function's return type; every other status falls
        // through to fail.
        if (response.status.isSuccess()) return response.body()
        // An error body that isn't the API's JSON still gives the status message.
        val error = runCatching { response.body<ContractorApiError>() }.getOrNull()
        fail(response.status.value, error?.detail)
    }

    suspend fun loadManagers(): List<ContractorManagerOption> {
        val response = client.get("$CRM_BASE_URL/contractors/managers") {
            bearerAuth(session.accessToken)
        }
        if (response.status.isSuccess()) return response.body()
        val detail = runCatching { response.body<ContractorApiError>().detail }.getOrNull()
        fail(response.status.value, detail)
    }

    suspend fun loadSummary(): ContractorSummary {
        val response = client.get("$CRM_BASE_URL/contractors/summary") {
            bearerAuth(session.accessToken)
        }
        if (response.status.isSuccess()) return response.body()
        val detail = runCatching { response.body<ContractorApiError>().detail }.getOrNull()
        fail(response.status.value, detail)
    }

    suspend fun create(payload: ContractorCreatePayload): ContractorCompany {
        val response = client.post("$CRM_BASE_URL/contractors") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
        if (response.status.isSuccess()) return response.body()
        val detail = runCatching { response.body<ContractorApiError>().detail }.getOrNull()
        fail(response.status.value, detail)
    }

    /**
     * The INN is percent-encoded as one path segment, so a slash or space in it cannot change
     * which endpoint is hit; for example "12 3" becomes "12%203".
     */
    suspend fun lookup(inn: String): ContractorLookupResult {
        val encoded = inn.encodeURLPathPart()
        val response = client.get("$CRM_BASE_URL/contractors/lookup/$encoded") {
            bearerAuth(session.accessToken)
        }
        if (response.status.isSuccess()) return response.body()
        val detail = runCatching { response.body<ContractorApiError>().detail }.getOrNull()
        fail(response.status.value, detail)
    }

    suspend fun update(
        contractor: ContractorCompany,
        payload: ContractorUpdatePayload,
    ): ContractorCompany {
        val encoded = contractor.inn.encodeURLPathPart()
        val response = client.patch("$CRM_BASE_URL/contractors/$encoded") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
        if (response.status.isSuccess()) return response.body()
        val detail = runCatching { response.body<ContractorApiError>().detail }.getOrNull()
        fail(response.status.value, detail)
    }

    /**
     * Delegates to the INN overload, so both send the same request.
     */
    suspend fun assignManager(
        contractor: ContractorCompany,
        manager: ContractorManagerOption,
    ): ContractorCompany = assignManager(contractor.inn, manager)

    suspend fun assignManager(
        inn: String,
        manager: ContractorManagerOption,
    ): ContractorCompany {
        val encoded = inn.encodeURLPathPart()
        val response = client.patch("$CRM_BASE_URL/contractors/$encoded/manager") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            // Only the manager's accountId goes in the body; the option's other fields are not
            // sent.
            setBody(ContractorManagerSelectionPayload(manager.accountId))
        }
        if (response.status.isSuccess()) return response.body()
        val detail = runCatching { response.body<ContractorApiError>().detail }.getOrNull()
        fail(response.status.value, detail)
    }

    fun close() {
        client.close()
    }

    /**
     * Returning Nothing lets each caller end with this call. error throws IllegalStateException
     * carrying the server's detail, or the fallback message with the status code when detail is
     * null or blank; for example, status 500 with a blank detail gives the message ending in
     * "(500)".
     */
    private fun fail(status: Int, detail: String?): Nothing {
        error(detail?.takeIf { it.isNotBlank() } ?: "Ошибка сервера ($status)")
    }
}
