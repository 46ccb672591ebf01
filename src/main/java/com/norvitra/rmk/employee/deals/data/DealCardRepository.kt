/*
 * Sends the CRM HTTP calls for one client case's deal card: loading and saving the card, reading
 * and reassigning its contractor, updating contractor and marketing fields, looking up contract
 * parties by INN, and fetching currency rates. Every call attaches the session's access token as a
 * bearer token, read at the moment of the call. Most calls go through the private request helper,
 * which turns a non-success status into an exception built by parseDealApiError and otherwise
 * decodes the body as the caller's return type. Saving sends the JSON produced by toPatchPayload.
 */
package com.norvitra.rmk.employee.deals.data

import com.norvitra.rmk.employee.CRM_BASE_URL
import com.norvitra.rmk.employee.EmployeeSession
import com.norvitra.rmk.employee.deals.model.EmployeeDealCard
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class DealCardRepository(
    private val session: EmployeeSession,
    private val client: HttpClient,
) {
    suspend fun load(caseId: String): EmployeeDealCard =
        request("Не удалось загрузить карточку сделки") {
            client.get(cardUrl(caseId)) {
                bearerAuth(session.accessToken)
            }
        }

    /**
     * The returned card is the one the server sends back in the response, decoded through request.
     */
    suspend fun save(caseId: String, card: EmployeeDealCard): EmployeeDealCard =
        request("Не удалось сохранить карточку сделки") {
            client.patch(cardUrl(caseId)) {
                bearerAuth(session.accessToken)
                contentType(ContentType.Application.Json)
                setBody(card.toPatchPayload())
            }
        }

    suspend fun contractorInfo(caseId: String): CaseContractorInfoResponse =
        request("Не удалось загрузить информацию о контрагенте") {
            client.get(contractorInfoUrl(caseId)) {
                bearerAuth(session.accessToken)
            }
        }

    suspend fun updateContractor(
        inn: String,
        legalName: String,
        kpp: String,
        ogrn: String,
        legalAddress: String,
        phone: String,
        clientType: String?,
        notes: String?,
    ) {
        // The INN is path-encoded into the URL. The five string fields are always sent, while
        // clientType and notes are added only when they are non-null.
        val response = client.patch("$CRM_BASE_URL/contractors/${inn.encodeURLPathPart()}") {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("legal_name", legalName)
                put("kpp", kpp)
                put("ogrn", ogrn)
                put("legal_address", legalAddress)
                put("phone", phone)
                clientType?.let { put("client_type", it) }
                notes?.let { put("notes", it) }
            })
        }
        // This repeats request's error handling inline. On success the body is decoded as a
        // JsonObject and the result is discarded, so the function returns Unit.
        if (!response.status.isSuccess()) {
            val raw = runCatching { response.bodyAsText() }.getOrNull()
            throw parseDealApiError(
                body = raw,
                status = response.status.value,
                fallback = "Не удалось сохранить контрагента",
            )
        }
        response.body<JsonObject>()
    }

    suspend fun updateLeadMarketing(
        caseId: String,
        clientType: String?,
        clientSource: String?,
        notes: String?,
    ) {
        val response = client.patch(marketingUrl(caseId)) {
            bearerAuth(session.accessToken)
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    // Each field is written only when it is non-null. If all three are null, the
                    // body is an empty JSON object.
                    clientType?.let { put("client_type", it) }
                    clientSource?.let { put("client_source", it) }
                    notes?.let { put("notes", it) }
                },
            )
        }
        if (!response.status.isSuccess()) {
            val raw = runCatching { response.bodyAsText() }.getOrNull()
            throw parseDealApiError(
                body = raw,
                status = response.status.value,
                fallback = "Не удалось сохранить маркетинговые поля",
            )
        }
        response.body<JsonObject>()
    }

    suspend fun assignContractor(
        caseId: String,
        contractorInn: String,
    ): CaseContractorAssignmentResponse =
        request("Не удалось переназначить заявку") {
            client.post(contractorAssignmentUrl(caseId)) {
                bearerAuth(session.accessToken)
                contentType(ContentType.Application.Json)
                setBody(CaseContractorAssignmentRequest(contractorInn))
            }
        }

    suspend fun lookupContractParty(
        caseId: String,
        inn: String,
    ): DealContractParty =
        request("Не удалось заполнить реквизиты по ИНН") {
            // The lookup URL extends the card URL, and the INN is path-encoded separately from the
            // case id.
            client.get("${cardUrl(caseId)}/contractor-lookup/${inn.encodeURLPathPart()}") {
                bearerAuth(session.accessToken)
            }
        }

    suspend fun currencyRates(): DealCurrencyRates =
        request("Не удалось загрузить курсы Банка России") {
            client.get("$CRM_BASE_URL/currency-rates") {
                bearerAuth(session.accessToken)
            }
        }

    private fun cardUrl(caseId: String): String =
        "$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/card"

    private fun marketingUrl(caseId: String): String =
        "$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/marketing"

    private fun contractorInfoUrl(caseId: String): String =
        "$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/contractor"

    private fun contractorAssignmentUrl(caseId: String): String =
        "$CRM_BASE_URL/rooms/client-cases/${caseId.encodeURLPathPart()}/contractor-assignment"

    /**
     * The function is inline with a reified T so that body() decodes into whatever type the
     * calling function declares as its return. The block runs first. Reading the error body is
     * wrapped in runCatching, so a failed read passes null, and parseDealApiError then falls back
     * to the fallback text.
     */
    private suspend inline fun <reified T> request(
        fallback: String,
        block: () -> HttpResponse,
    ): T {
        val response = block()
        if (!response.status.isSuccess()) {
            val raw = runCatching { response.bodyAsText() }.getOrNull()
            throw parseDealApiError(raw, response.status.value, fallback)
        }
        return response.body()
    }
}

/**
 * With ignoreUnknownKeys, extra fields inside a detail object do not make the
 * CaseCardConflictDetail decoding fail.
 */
private val dealErrorJson = Json { ignoreUnknownKeys = true }

/**
 * The error is returned, not thrown, so each caller throws it. For example, status 500 with body
 * {"detail":"x"} gives the message "x", while a blank or non-JSON body with status 404 gives
 * "fallback (404)".
 */
fun parseDealApiError(body: String?, status: Int, fallback: String): IllegalStateException {
    val detailElement: JsonElement? =
        body?.takeIf { it.isNotBlank() }
            ?.let { runCatching { dealErrorJson.parseToJsonElement(it).jsonObject["detail"] }.getOrNull() }
    // A conflict exception is produced only for status 409 with an object detail that decodes and
    // has a non-null assignedManager or a non-blank contractorInn. Otherwise an object detail is
    // not a JsonPrimitive, so the message becomes "fallback (409)".
    if (status == 409 && detailElement is JsonObject) {
        val conflict =
            runCatching {
                dealErrorJson.decodeFromJsonElement(CaseCardConflictDetail.serializer(), detailElement)
            }.getOrNull()
        if (conflict != null && (conflict.assignedManager != null || conflict.contractorInn.isNotBlank())) {
            return CaseCardConflictException(conflict)
        }
    }
    val message =
        (detailElement as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() } ?: "$fallback ($status)"
    return IllegalStateException(message)
}

/**
 * Because encodeDefaults is true, properties still at their default values are written out, so the
 * patch carries every serialized field of the card.
 */
private val cardJson = Json { encodeDefaults = true }

private val NULLABLE_MARKETING_KEYS =
    setOf(
        "lead_source",
        "equipment_request",
        "client_type",
        "client_source",
        "notes",
    )

// Null marketing fields are left out of the patch so they are not overwritten on the server.
fun EmployeeDealCard.toPatchPayload(): JsonObject {
    val encoded = cardJson.encodeToJsonElement(EmployeeDealCard.serializer(), this).jsonObject
    // A null value is removed only when its key is in NULLABLE_MARKETING_KEYS. For example,
    // "notes": null is removed, but a null under any other key stays in the payload as JSON null.
    val patched = encoded.filter { (key, value) ->
        !(value is JsonNull && key in NULLABLE_MARKETING_KEYS)
    }
    return JsonObject(patched)
}
