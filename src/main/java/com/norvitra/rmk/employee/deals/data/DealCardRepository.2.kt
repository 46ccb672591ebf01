package com.norvitra.rmk.employee.deals.data

import com.norvitra.rmk.employee.deals.model.EmployeeDealCard
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

private val dealErrorJson = Json { ignoreUnknownKeys = true }

fun parseDealApiError(body: String?, status: Int, fallback: String): IllegalStateException {
    val detailElement: JsonElement? =
        body?.takeIf { it.isNotBlank() }
            ?.let { runCatching { dealErrorJson.parseToJsonElement(it).jsonObject["detail"] }.getOrNull() }
    if (status == 409 && detailElement is JsonObject) {
        val conflict =
            runCatching {
                dealErrorJson.decodeFromJsonElement(CaseCardConflictDetail.serializer(), detailElement)
            }.getOrNull()
        // A 409 detail with neither a manager nor an INN is treated as an ordinary error.
        if (conflict != null && (conflict.assignedManager != null || conflict.contractorInn.isNotBlank())) {
            return CaseCardConflictException(conflict)
        }
    }
    val message =
        (detailElement as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() } ?: "$fallback ($status)"
    return IllegalStateException(message)
}

/**
 * Defaults are encoded so the patch carries every field, not only non-default ones.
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
    val patched = encoded.filter { (key, value) ->
        !(value is JsonNull && key in NULLABLE_MARKETING_KEYS)
    }
    return JsonObject(patched)
}
