// Stand-in for the CRM's client cases, deals, tasks and analytics (see StubServer.kt): what the app
// calls, computed from the in-memory cases, contractors and pipeline.
package stubs

import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class CaseRoutes(private val server: StubServer) {
    private val state get() = server.state
    private val cases = "/rooms/client-cases/([^/]+)"

    fun register() = with(server) {
        route("GET", "/rooms/client-cases") { call ->
            val me = call.me
            Reply.json(toJson(synchronized(state.lock) { state.cases.filter { visible(it, me) }.map { view(it, me) } }))
        }
        route("GET", "/rooms/client-cases/leads/contractor-lookup/([^/]+)") { call ->
            call.me
            val inn = call.groups[0]
            if (!Regex("\\d{10}|\\d{12}").matches(inn)) throw Failure(422, "ИНН должен содержать 10 или 12 цифр")
            val contractor = synchronized(state.lock) { state.contractors.firstOrNull { it.s("inn") == inn } }
            val manager = contractor?.sOrNull("manager_account_id")?.let(state::employee)
            val legalName = contractor?.s("legal_name") ?: state.seed.list("inn_registry").firstOrNull { it.s("inn") == inn }?.s("legal_name")
                ?: throw Failure(404, "Организация с таким ИНН не найдена")
            Reply.json(jsonOf(
                "legal_name" to legalName, "inn" to inn, "exists" to (contractor != null),
                "manager_assignment_status" to if (manager != null) "assigned" else "unassigned",
                "assigned_manager" to manager?.let { jsonOf("account_id" to it.accountId, "full_name" to it.fullName) },
            ))
        }
        route("POST", "/rooms/client-cases/leads") { call ->
            val me = call.me
            val name = call.str("full_name")?.trim().orEmpty()
            if (name.isEmpty()) throw Failure(422, "Укажите имя клиента")
            if (!Regex("7\\d{10}").matches(call.str("phone").orEmpty())) throw Failure(422, "Неверный номер телефона")
            val inn = call.str("contractor_inn")
            val contractorName = inn?.let { code ->
                state.contractors.firstOrNull { it.s("inn") == code }?.s("legal_name")
                    ?: state.seed.list("inn_registry").firstOrNull { it.s("inn") == code }?.s("legal_name")
            }.orEmpty()
            val case = synchronized(state.lock) {
                state.addCase(jsonOf(
                    "case_id" to state.newId("case-"), "lead_number" to (state.cases.maxOf { it.data.s("lead_number").toLong() } + 1),
                    "kind" to "request", "client_name" to name, "client_phone" to call.str("phone"), "contractor_inn" to inn,
                    "contractor_name" to contractorName, "created_at" to Instant.now().toString(),
                    // A manager who registers a request directly keeps it; a coordinator's lead waits for a manager.
                    "assigned_manager_id" to me.accountId.takeIf { "client_cases.assign_manager" !in me.permissions },
                    // The app sends the equipment choice's code; the case keeps its name.
                    "equipment_names" to listOfNotNull(call.str("equipment_request")?.takeIf { it.isNotEmpty() }?.let { state.seed.getValue("equipment_requests").jsonObject.sOrNull(it) ?: it }),
                    "lead_source" to call.str("lead_source"), "client_type" to call.str("client_type"),
                    "client_source" to call.str("client_source"), "notes" to call.str("notes"),
                ).let { JsonObject(it.filterValues { value -> value !is JsonNull }) })
            }
            Reply.json(view(case, me))
        }
        route("PATCH", "$cases/restore") { call ->
            val me = call.me
            val case = state.case(call.groups[0])
            if (!case.archived || "client_cases.archive" !in me.permissions) throw Failure(403, "Нельзя вернуть в работу")
            change(case) { JsonObject(it.filterKeys { key -> key !in setOf("archive_kind", "archive_reason", "archived_at", "return_at") }) }
            Reply.json(view(case, me))
        }
        route("PATCH", "$cases/archive") { call ->
            val me = call.me
            val case = state.case(call.groups[0])
            val kind = call.str("kind")
            if (kind !in setOf("failed", "deferred")) throw Failure(422, "Неизвестный исход")
            if (kind == "deferred" && call.str("return_at") == null) throw Failure(422, "Укажите дату возврата")
            change(case) {
                JsonObject(it + mapOf("archive_kind" to toJson(kind), "archive_reason" to toJson(call.str("reason").orEmpty()),
                    "archived_at" to toJson(Instant.now().toString()), "return_at" to toJson(call.str("return_at"))))
            }
            Reply.json(view(case, me))
        }
        route("PATCH", "$cases/manager") { call ->
            val me = call.me
            if ("client_cases.assign_manager" !in me.permissions) throw Failure(403, "Нет права назначать менеджера")
            val case = state.case(call.groups[0])
            val manager = state.employee(call.str("manager_account_id") ?: throw Failure(422, "Нет менеджера"))
            change(case) { it.with("assigned_manager_id" to toJson(manager.accountId)) }
            listOfNotNull(case.roomId, case.employeeRoomId).forEach { state.join(state.room(it), manager.userId) }
            Reply.json(view(case, me))
        }
        route("POST", "$cases/deal") { call ->
            val me = call.me
            val case = state.case(call.groups[0])
            if (case.deal != null) throw Failure(409, "Сделка уже создана")
            val name = call.str("name") ?: "Сделка №${case.data.s("lead_number")}"
            change(case) {
                it.with("kind" to toJson("deal"), "deal" to jsonOf("deal_id" to "deal-${case.id}", "name" to name,
                    "stage_id" to (it.sOrNull("workflow_stage_id") ?: state.pipeline.first().s("stage_id")),
                    "contract_total_amount" to "", "contract_currency" to "RUB", "payment_forecast" to emptyList<Any>()))
            }
            val staff = state.caseStaff(case)
            case.employeeRoomId = state.createRoom("client_case", name, staff.first(), staff).id
            Reply.json(view(case, me))
        }
        route("PATCH", "$cases/deal/stage") { call ->
            val me = call.me
            val case = state.case(call.groups[0])
            val stageId = call.str("stage_id")
            if (state.pipeline.none { it.s("stage_id") == stageId }) throw Failure(422, "Неизвестный этап")
            changeDeal(case) { it.with("stage_id" to toJson(stageId)) }
            Reply.json(view(case, me))
        }
        route("PATCH", "$cases/deal/name") { call ->
            val me = call.me
            val case = state.case(call.groups[0])
            val name = call.str("name")?.trim().orEmpty()
            if (name.isEmpty()) throw Failure(422, "Название не может быть пустым")
            changeDeal(case) { it.with("name" to toJson(name)) }
            Reply.json(view(case, me))
        }
        route("GET", "$cases/deal/members") { call ->
            call.me
            Reply.json(toJson(dealMembers(state.case(call.groups[0]))))
        }
        route("POST", "$cases/deal/members") { call ->
            call.me
            val case = state.case(call.groups[0])
            val employee = state.employee(call.str("account_id") ?: throw Failure(422, "Нет сотрудника"))
            state.join(dealRoom(case), employee.userId)
            Reply.json(toJson(dealMembers(case)))
        }
        route("DELETE", "$cases/deal/members/([^/]+)") { call ->
            call.me
            val case = state.case(call.groups[0])
            val employee = state.employee(call.groups[1])
            if (employee.userId in state.caseStaff(case)) throw Failure(409, "Обязательного участника нельзя убрать")
            state.leave(dealRoom(case), employee.userId)
            Reply.json(toJson(dealMembers(case)))
        }
        route("POST", "$cases/deal/leave") { call ->
            state.leave(dealRoom(state.case(call.groups[0])), call.me.userId)
            Reply.json(jsonOf())
        }
        route("POST", "$cases/deal/supplement") { call ->
            val me = call.me
            val source = state.case(call.groups[0])
            val sourceDeal = source.deal ?: throw Failure(409, "У заявки нет сделки")
            val names = (call.json["equipment_names"] as? kotlinx.serialization.json.JsonArray)?.map { (it as kotlinx.serialization.json.JsonPrimitive).content }.orEmpty()
            if (names.isEmpty()) throw Failure(422, "Укажите оборудование")
            val supplement = synchronized(state.lock) {
                val number = state.cases.maxOf { it.data.s("lead_number").toLong() } + 1
                state.addCase(JsonObject(source.data.filterKeys { it !in setOf("card", "deal", "archive_kind", "archive_reason", "archived_at", "return_at") }).with(
                    "case_id" to toJson(state.newId("case-")), "lead_number" to toJson(number), "equipment_names" to toJson(names),
                    "created_at" to toJson(Instant.now().toString()),
                    "deal" to sourceDeal.with("deal_id" to toJson("deal-$number"), "name" to toJson("Дополнение к сделке №${source.data.s("lead_number")}"),
                        "stage_id" to toJson(state.pipeline.first().s("stage_id"))),
                ))
            }
            Reply.json(jsonOf("source_case" to view(source, me), "supplemental_case" to view(supplement, me)))
        }
        route("GET", "$cases/documents") { call ->
            call.me
            Reply.json(toJson(synchronized(state.lock) { state.documents[state.case(call.groups[0]).id].orEmpty().toList() }))
        }
        route("GET", "$cases/documents/files/([^/]+)") { call ->
            call.me
            state.case(call.groups[0])
            val file = synchronized(state.lock) { state.documentFiles[call.groups[1]] } ?: throw Failure(404, "Файл не найден")
            Reply(200, file.bytes, file.contentType)
        }
        route("PATCH", "$cases/marketing") { call ->
            call.me
            val case = state.case(call.groups[0])
            change(case) { data -> data.with(*listOf("client_type", "client_source", "notes").mapNotNull { key -> call.json[key]?.let { key to it } }.toTypedArray()) }
            Reply.json(jsonOf())
        }
        route("POST", "$cases/contractor-assignment") { call ->
            call.me
            val case = state.case(call.groups[0])
            val inn = call.str("contractor_inn").orEmpty()
            val contractor = synchronized(state.lock) { state.contractors.firstOrNull { it.s("inn") == inn } }
            val legalName = contractor?.s("legal_name") ?: state.seed.list("inn_registry").firstOrNull { it.s("inn") == inn }?.s("legal_name")
                ?: throw Failure(404, "Организация с таким ИНН не найдена")
            val holder = contractor?.sOrNull("manager_account_id")?.let(state::employee)
            // A contractor held by another manager can't be taken over from the card.
            if (holder != null && holder.accountId != case.managerId) {
                return@route Reply.json(jsonOf("detail" to jsonOf(
                    "message" to "Контрагент закреплён за менеджером ${holder.fullName}",
                    "assigned_manager" to jsonOf("account_id" to holder.accountId, "full_name" to holder.fullName),
                    "contractor_inn" to inn, "legal_name" to legalName,
                )), status = 409)
            }
            change(case) { it.with("contractor_inn" to toJson(inn), "contractor_name" to toJson(legalName)) }
            val manager = case.managerId?.let(state::employee)
            Reply.json(jsonOf(
                "case_id" to case.id, "lead_number" to case.data.s("lead_number").toLong(), "kind" to case.data.s("kind"),
                "assigned_manager" to manager?.let { jsonOf("account_id" to it.accountId, "full_name" to it.fullName) },
            ))
        }
        route("GET", "$cases/card") { call ->
            call.me
            Reply.json(card(state.case(call.groups[0])))
        }
        route("PATCH", "$cases/card") { call ->
            call.me
            val case = state.case(call.groups[0])
            val saved = card(case).with(*call.json.entries.map { it.key to it.value }.toTypedArray())
            // The equipment positions of the card are the case's equipment names.
            val names = (saved["equipment_items"] as? kotlinx.serialization.json.JsonArray)?.map { (it as JsonObject).s("name") }
            change(case) { data -> data.with("card" to saved).let { if (names != null) it.with("equipment_names" to toJson(names)) else it } }
            Reply.json(saved)
        }
        route("GET", "$cases/contractor") { call ->
            call.me
            val case = state.case(call.groups[0])
            val contractor = synchronized(state.lock) { state.contractors.firstOrNull { it.s("inn") == case.data.sOrNull("contractor_inn") } }
            val manager = contractor?.sOrNull("manager_account_id")?.let(state::employee)
            Reply.json(jsonOf(
                "lead_number" to case.data.s("lead_number").toLong(), "created_at" to case.data.sOrNull("created_at"),
                "lead_source" to case.data.sOrNull("lead_source"), "notes" to (case.data.sOrNull("notes") ?: card(case).sOrNull("notes") ?: ""),
                "client_type" to case.data.sOrNull("client_type"), "client_source" to case.data.sOrNull("client_source"),
                "contractor" to contractor?.let {
                    jsonOf("legal_name" to it.s("legal_name"), "inn" to it.s("inn"), "phone" to it.sOrNull("phone").orEmpty(),
                        "manager" to manager?.let { m -> jsonOf("account_id" to m.accountId, "full_name" to m.fullName) })
                },
            ).let { JsonObject(it.filterValues { value -> value !is JsonNull }) })
        }
        route("GET", "/employees/tasks") { call -> Reply.json(toJson(tasks(call.me))) }
        route("GET", "/currency-rates") { call ->
            call.me
            Reply.json(state.seed.getValue("currency_rates"))
        }
        route("GET", "/employees/analytics/financial") { call ->
            val me = call.me
            val deals = synchronized(state.lock) { state.cases.filter { it.deal != null && it.managerId == me.accountId && !it.archived } }
            Reply.json(jsonOf("generated_at" to Instant.now().toString(), "deals" to deals.map { case ->
                val deal = case.deal!!
                jsonOf(
                    "case_id" to case.id, "deal_id" to deal.s("deal_id"), "lead_number" to case.data.s("lead_number").toLong(),
                    "contractor_name" to case.data.s("contractor_name"), "created_at" to case.data.s("created_at"),
                    "stage" to stage(deal.s("stage_id")), "contract_total_amount" to deal.s("contract_total_amount"),
                    "contract_currency" to deal.s("contract_currency"), "payment_forecast" to deal["payment_forecast"],
                    "has_commercial_proposal" to (deal["commercial_proposal"] != null), "has_contract" to (deal["contract"] != null), "is_demo" to false,
                )
            }))
        }
        route("GET", "/employees/analytics/contractors") { call ->
            call.me
            Reply.json(contractorAnalytics())
        }
    }

    private fun dealRoom(case: ClientCase) = state.room(case.employeeRoomId ?: throw Failure(404, "У заявки нет сделки"))

    /** The deal chat's members; the case staff are required and can't be removed. */
    private fun dealMembers(case: ClientCase): List<JsonObject> = synchronized(state.lock) {
        val staff = state.caseStaff(case)
        dealRoom(case).members.mapNotNull(state::byUser).map { employee ->
            jsonOf(
                "account_id" to employee.accountId, "full_name" to employee.fullName, "matrix_user_id" to employee.userId,
                "department" to state.departments.firstOrNull { it.s("department_id") == employee.departmentId },
                "is_required" to (employee.userId in staff), "is_manual" to (employee.userId !in staff), "can_remove" to (employee.userId !in staff),
            )
        }
    }

    /** The stored card, or the one the case's own fields give before the first save. */
    private fun card(case: ClientCase): JsonObject = synchronized(state.lock) {
        case.data["card"] as? JsonObject ?: jsonOf(
            "room_id" to (case.employeeRoomId ?: ""),
            "contact_full_name" to case.data.s("client_name"), "contact_phone" to case.data.s("client_phone"),
            "contractor_inn" to case.data.sOrNull("contractor_inn").orEmpty(), "contractor_name" to case.data.sOrNull("contractor_name").orEmpty(),
        )
    }

    fun visible(case: ClientCase, me: Employee) =
        "client_cases.assign_manager" in me.permissions || case.managerId == me.accountId

    fun stage(id: String?): JsonObject = state.pipeline.firstOrNull { it.s("stage_id") == id } ?: state.pipeline.first()

    fun change(case: ClientCase, update: (JsonObject) -> JsonObject) {
        synchronized(state.lock) { case.data = update(case.data) }
        state.append(state.room(case.roomId), state.spaceRoom.creator, "ru.saydocrm.case_changed", jsonOf("case_id" to case.id))
    }

    fun changeDeal(case: ClientCase, update: (JsonObject) -> JsonObject) {
        val deal = case.deal ?: throw Failure(404, "У заявки нет сделки")
        change(case) { it.with("deal" to update(deal)) }
    }

    /** A case as the viewer sees it, with what the viewer may do with it. */
    fun view(case: ClientCase, me: Employee): JsonObject = synchronized(state.lock) {
        val data = case.data
        val manager = case.managerId?.let(state::employee)
        val deal = case.deal
        val mine = case.managerId == me.accountId
        jsonOf(
            "case_id" to case.id, "lead_number" to data.s("lead_number").toLong(), "source" to "client_app",
            "kind" to data.s("kind"), "room_id" to case.roomId, "client_id" to "client-${case.id}",
            "client_name" to data.s("client_name"), "client_phone" to data.s("client_phone"),
            "client_matrix_user_id" to case.clientUserId, "contractor_inn" to data.sOrNull("contractor_inn"),
            "contractor_name" to data.s("contractor_name"), "assigned_to_me" to mine,
            "has_assigned_manager" to (manager != null),
            "assigned_manager" to manager?.let { jsonOf("account_id" to it.accountId, "full_name" to it.fullName) },
            "can_create_deal" to (mine && deal == null && !case.archived),
            "can_assign_manager" to ("client_cases.assign_manager" in me.permissions && !case.archived),
            "is_archived" to case.archived, "archived_at" to data.sOrNull("archived_at"),
            "archive_kind" to data.sOrNull("archive_kind"), "archive_reason" to data.sOrNull("archive_reason"),
            "return_at" to data.sOrNull("return_at"),
            "can_archive" to ("client_cases.archive" in me.permissions && !case.archived),
            "can_restore" to ("client_cases.archive" in me.permissions && case.archived),
            "can_set_archive" to ("client_cases.archive" in me.permissions),
            "workflow_stage" to if (deal == null) stage(data.sOrNull("workflow_stage_id")) else null,
            "equipment_names" to data.strings("equipment_names"),
            "deal" to deal?.let {
                val stage = stage(it.s("stage_id"))
                jsonOf(
                    "deal_id" to it.s("deal_id"), "name" to it.s("name"), "employee_room_id" to case.employeeRoomId,
                    "stage_id" to stage.s("stage_id"), "stage_feature_key" to stage.s("feature_key"),
                    "stage_title" to stage.s("title"), "stage_color" to stage.s("color"),
                    "stage_position" to stage.s("position").toInt(), "pipeline" to state.pipeline,
                    "commercial_proposal" to (it["commercial_proposal"] ?: JsonNull),
                )
            },
            "created_at" to data.s("created_at"),
        )
    }

    /** What each open case still asks of the viewer. */
    private fun tasks(me: Employee): List<JsonObject> = synchronized(state.lock) {
        state.cases.filter { !it.archived }.mapNotNull { case ->
            val number = case.data.s("lead_number")
            val feature = case.deal?.let { stage(it.s("stage_id")).s("feature_key") }
            val (type, role, title) = when {
                case.managerId == null && "client_cases.assign_manager" in me.permissions ->
                    Triple("unassigned_lead", "coordinator", "Назначьте менеджера по заявке №$number")
                case.managerId != me.accountId -> return@mapNotNull null
                case.data.sOrNull("contractor_inn") == null -> Triple("collect_contractor_information", "sales_manager", "Соберите данные контрагента по заявке №$number")
                feature == "documents.commercial_proposal" && case.deal?.get("commercial_proposal") == null ->
                    Triple("prepare_commercial_proposal", "sales_manager", "Подготовьте КП по сделке №$number")
                feature == "documents.contract" && case.deal?.get("contract") == null ->
                    Triple("prepare_contract", "sales_manager", "Подготовьте договор по сделке №$number")
                else -> return@mapNotNull null
            }
            jsonOf("task_id" to "task-$type-${case.id}", "recipient_role_key" to role, "task_type" to type, "source_id" to case.id,
                "title" to title, "description" to "${case.data.s("client_name")} · ${case.data.s("contractor_name")}".trimEnd(' ', '·'),
                "created_at" to case.data.s("created_at"))
        }
    }

    /** Deals per contractor and manager, and how long each contractor has gone without one. */
    private fun contractorAnalytics(): JsonObject = synchronized(state.lock) {
        val today = LocalDate.now()
        val dealDates = state.cases.filter { it.deal != null }.groupBy({ it.data.sOrNull("contractor_inn") }, { LocalDate.parse(it.data.s("created_at").take(10)) })
        // Only contractors with a manager are analysed; the unassigned ones wait for distribution.
        val contractors = state.contractors.filter { it.sOrNull("manager_account_id") != null }.map { contractor ->
            val dates = dealDates[contractor.s("inn")].orEmpty()
            val last = dates.maxOrNull()
            val days = last?.let { ChronoUnit.DAYS.between(it, today).toInt() }
            val band = when {
                days == null -> "never"
                days <= 30 -> "active"
                days <= 90 -> "attention"
                days <= 180 -> "cooling"
                else -> "cold"
            }
            jsonOf(
                "contractor_id" to contractor.s("contractor_id"), "inn" to contractor.s("inn"), "legal_name" to contractor.s("legal_name"),
                "manager_account_id" to contractor.s("manager_account_id"),
                "manager_full_name" to state.employee(contractor.s("manager_account_id")).fullName,
                "assigned_at" to contractor.s("assigned_at"), "last_deal_at" to last?.toString(), "days_since_last_deal" to days,
                "total_deal_count" to dates.size, "deals_30_days" to dates.count { it >= today.minusDays(30) },
                "deals_90_days" to dates.count { it >= today.minusDays(90) }, "deals_last_12_months" to dates.count { it >= today.minusMonths(12) },
                "activity_band" to band,
            )
        }
        val managers = state.employees.filter { "sales_manager" in it.roleKeys }.map { manager ->
            val own = contractors.filter { it.s("manager_account_id") == manager.accountId }
            jsonOf(
                "account_id" to manager.accountId, "full_name" to manager.fullName, "matrix_user_id" to manager.userId,
                "department" to state.departments.firstOrNull { it.s("department_id") == manager.departmentId },
                "contractor_count" to own.size, "total_deal_count" to own.sumOf { it.s("total_deal_count").toInt() },
                "deals_last_12_months" to own.sumOf { it.s("deals_last_12_months").toInt() },
                "activity" to own.groupingBy { it.s("activity_band") }.eachCount(),
            )
        }
        jsonOf("generated_at" to Instant.now().toString(), "managers" to managers, "contractors" to contractors)
    }
}
