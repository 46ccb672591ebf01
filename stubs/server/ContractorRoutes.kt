// Stand-in for the CRM's contractors (see StubServer.kt): the companies, their managers, the INN
// registry lookup and the chat with a company's contact, on the shared in-memory state.
package stubs

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

class ContractorRoutes(private val server: StubServer) {
    private val state get() = server.state
    private val contractor = "/contractors/([0-9]+)"

    fun register() = with(server) {
        route("GET", "/contractors") { call ->
            val me = call.me
            Reply.json(toJson(synchronized(state.lock) { state.contractors.map { view(it, me) } }))
        }
        route("GET", "/contractors/summary") { call ->
            call.me
            Reply.json(jsonOf("unassigned_count" to synchronized(state.lock) { state.contractors.count { it.sOrNull("manager_account_id") == null } }))
        }
        route("GET", "/contractors/lookup/([0-9]+)") { call ->
            call.me
            val inn = call.groups[0]
            if (inn.length != 10 && inn.length != 12) throw Failure(422, "ИНН должен содержать 10 или 12 цифр")
            val found = state.seed.list("inn_registry").firstOrNull { it.s("inn") == inn } ?: throw Failure(404, "Организация с таким ИНН не найдена")
            Reply.json(jsonOf("legal_name" to found.s("legal_name"), "inn" to inn, "kpp" to found.sOrNull("kpp").orEmpty(),
                "ogrn" to found.sOrNull("ogrn").orEmpty(), "legal_address" to found.sOrNull("legal_address").orEmpty(), "phone" to ""))
        }
        route("POST", "/contractors") { call ->
            val me = call.me
            val inn = call.str("inn").orEmpty()
            if (inn.length != 10 && inn.length != 12) throw Failure(422, "ИНН должен содержать 10 или 12 цифр")
            if (call.str("legal_name").isNullOrBlank()) throw Failure(422, "Укажите название компании")
            val created = synchronized(state.lock) {
                if (state.contractors.any { it.s("inn") == inn }) throw Failure(409, "Контрагент с таким ИНН уже есть")
                jsonOf(
                    "contractor_id" to state.newId("ctr-"), "inn" to inn, "legal_name" to call.str("legal_name"), "kpp" to call.str("kpp").orEmpty(),
                    "ogrn" to call.str("ogrn").orEmpty(), "legal_address" to call.str("legal_address").orEmpty(), "phone" to call.str("phone").orEmpty(),
                    "is_new" to true,
                ).also { state.contractors += it }
            }
            Reply.json(view(created, me))
        }
        route("PATCH", contractor) { call ->
            val me = call.me
            val updated = change(call.groups[0]) { company ->
                company.with(*listOf("legal_name", "kpp", "ogrn", "legal_address", "phone", "client_type", "notes")
                    .mapNotNull { key -> call.json[key]?.takeIf { it !is JsonNull }?.let { key to it } }.toTypedArray())
            }
            Reply.json(view(updated, me))
        }
        route("PATCH", "$contractor/manager") { call ->
            val me = call.me
            if ("client_cases.assign_manager" !in me.permissions) throw Failure(403, "Нет права назначать менеджера")
            val manager = state.employee(call.str("manager_account_id") ?: throw Failure(422, "Нет менеджера"))
            val updated = change(call.groups[0]) { it.with("manager_account_id" to toJson(manager.accountId), "assigned_at" to toJson(java.time.Instant.now().toString()), "is_new" to toJson(false)) }
            Reply.json(view(updated, me))
        }
        route("POST", "$contractor/contact/dm") { call ->
            val me = call.me
            val inn = call.groups[0]
            // The contact is the client of the contractor's first case; the chat is that case's room.
            val case = synchronized(state.lock) { state.cases.firstOrNull { it.data.sOrNull("contractor_inn") == inn } }
                ?: throw Failure(404, "У контрагента нет контактного лица")
            state.join(state.room(case.roomId), me.userId)
            Reply.json(jsonOf("room_id" to case.roomId))
        }
    }

    private fun change(inn: String, update: (JsonObject) -> JsonObject): JsonObject = synchronized(state.lock) {
        val index = state.contractors.indexOfFirst { it.s("inn") == inn }
        if (index < 0) throw Failure(404, "Контрагент не найден")
        update(state.contractors[index]).also { state.contractors[index] = it }
    }

    private fun view(company: JsonObject, me: Employee): JsonObject = synchronized(state.lock) {
        val manager = company.sOrNull("manager_account_id")?.let(state::employee)
        val case = state.cases.firstOrNull { it.data.sOrNull("contractor_inn") == company.s("inn") }
        JsonObject(jsonOf(
            "contractor_id" to company.s("contractor_id"), "legal_name" to company.s("legal_name"), "inn" to company.s("inn"),
            "kpp" to company.sOrNull("kpp").orEmpty(), "ogrn" to company.sOrNull("ogrn").orEmpty(),
            "legal_address" to company.sOrNull("legal_address").orEmpty(), "phone" to company.sOrNull("phone").orEmpty(),
            "client_type" to company.sOrNull("client_type"), "notes" to company.sOrNull("notes").orEmpty(),
            "contact" to case?.let { jsonOf("account_id" to "client-${it.id}", "full_name" to it.data.s("client_name"), "phone" to it.data.s("client_phone"), "matrix_user_id" to it.clientUserId) },
            "is_new" to (company["is_new"]?.toString() == "true"),
            "manager_assignment_status" to if (manager != null) "assigned" else "unassigned",
            "managers" to listOfNotNull(manager?.let { jsonOf("account_id" to it.accountId, "name" to it.fullName, "full_name" to it.fullName, "matrix_user_id" to it.userId) }),
            "is_mine" to (manager?.accountId == me.accountId),
        ).filterValues { it !is JsonNull })
    }
}
