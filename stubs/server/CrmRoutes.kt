// Stand-in for the company CRM's HTTP API (see StubServer.kt): the endpoints the app calls, as it
// calls them, on the shared in-memory state.
package stubs

import kotlinx.serialization.json.JsonObject

class CrmRoutes(private val server: StubServer) {
    private val state get() = server.state

    fun register() = with(server) {
        route("POST", "/auth/employee/login") { call ->
            val employee = byEmail(call.str("email"))
            if (employee.password != call.str("password")) throw Failure(401, "Неверный пароль")
            val token = state.newId("jwt_")
            synchronized(state.lock) { state.loginTokens[token] = employee }
            Reply.json(profile(employee).with(
                "homeserver_url" to toJson(server.url),
                "matrix_login" to jsonOf("token" to token),
            ))
        }
        route("POST", "/auth/employee/password/forgot") { call ->
            val employee = byEmail(call.str("email"))
            Reply.json(jsonOf("message" to "Ссылка для сброса пароля отправлена на ${employee.email}"))
        }
        route("GET", "/auth/me") { call -> Reply.json(profile(call.me)) }
        route("PATCH", "/employees/me/profile") { call ->
            val name = call.str("full_name")?.trim().orEmpty()
            if (name.split(' ').size < 2) throw Failure(422, "Укажите имя и фамилию")
            call.me.fullName = name
            changeDirectory()
            Reply.json(profile(call.me))
        }
        route("PATCH", "/employees/me/phone") { call ->
            val phone = call.str("phone").orEmpty()
            if (!Regex("7\\d{10}").matches(phone)) throw Failure(422, "Неверный номер телефона")
            call.me.phone = phone
            changeDirectory()
            Reply.json(profile(call.me))
        }
        route("GET", "/contractors/managers") { call ->
            call.me
            // The sales managers: those who handle the cases assigned to them.
            Reply.json(toJson(state.employees.filter { "client_cases.manage_assigned" in it.permissions }.map { employee ->
                jsonOf("account_id" to employee.accountId, "full_name" to employee.fullName, "matrix_user_id" to employee.userId,
                    "department" to state.departments.firstOrNull { it.s("department_id") == employee.departmentId })
            }))
        }
        route("GET", "/employees") { call ->
            call.me
            Reply.json(toJson(state.employees.map(::directoryEntry)), headers = mapOf(
                "X-SaydoCRM-Directory-Revision" to state.directoryRevision.toString(),
                "X-SaydoCRM-Employee-Space-Room-Id" to state.spaceRoom.id,
            ))
        }
        route("GET", "/rooms/groups") { call ->
            val me = call.me
            Reply.json(toJson(synchronized(state.lock) { state.rooms.values.filter { it.kind == "group" && me.userId in it.members }.map { groupJson(it, me) } }))
        }
        route("POST", "/rooms/groups") { call ->
            val me = call.me
            val name = call.str("name")?.trim().orEmpty()
            if (name.isEmpty()) throw Failure(422, "Укажите название группы")
            val members = listOf(me.userId) + call.json.strings("member_account_ids").map { state.employee(it).userId }
            val room = state.createRoom("group", name, me.userId, members.distinct())
            room.topic = call.str("topic").orEmpty()
            room.avatarUrl = call.str("avatar_url")
            Reply.json(groupJson(room, me))
        }
        route("PATCH", "/rooms/groups/([^/]+)") { call ->
            val me = call.me
            val room = group(call)
            if (room.creator != me.userId) throw Failure(403, "Изменять группу может только её создатель")
            val name = call.str("name")?.trim().orEmpty()
            if (name.isEmpty()) throw Failure(422, "Укажите название группы")
            synchronized(state.lock) {
                room.name = name
                room.topic = call.str("topic").orEmpty()
                room.avatarUrl = call.str("avatar_url")
            }
            state.append(room, me.userId, "m.room.name", jsonOf("name" to name), stateKey = "")
            Reply.json(groupJson(room, me))
        }
        route("GET", "/rooms/groups/([^/]+)/members") { call ->
            val me = call.me
            val room = group(call)
            Reply.json(toJson(synchronized(state.lock) { room.members.mapNotNull(state::byUser) }.map { member ->
                jsonOf(
                    "account_id" to member.accountId, "full_name" to member.fullName, "matrix_user_id" to member.userId,
                    "department" to state.departments.firstOrNull { it.s("department_id") == member.departmentId },
                    "is_creator" to (member.userId == room.creator),
                    "can_remove" to (me.userId == room.creator && member.userId != room.creator),
                )
            }))
        }
        route("POST", "/rooms/groups/([^/]+)/members") { call ->
            val me = call.me
            val room = group(call)
            state.join(room, state.employee(call.str("account_id") ?: throw Failure(422, "Нет сотрудника")).userId)
            Reply.json(groupJson(room, me))
        }
        route("DELETE", "/rooms/groups/([^/]+)/members/([^/]+)") { call ->
            val me = call.me
            val room = group(call)
            if (room.creator != me.userId) throw Failure(403, "Исключать может только создатель группы")
            state.leave(room, state.employee(call.groups[1]).userId)
            Reply.json(groupJson(room, me))
        }
        route("POST", "/rooms/groups/([^/]+)/leave") { call ->
            state.leave(group(call), call.me.userId)
            Reply.json(JsonObject(emptyMap()))
        }
        route("POST", "/employees/([^/]+)/dm") { call ->
            val me = call.me
            val other = state.employee(call.groups[0])
            val room = synchronized(state.lock) {
                state.rooms.values.firstOrNull { it.kind == "dm" && it.members == mutableSetOf(me.userId, other.userId) }
                    ?: state.createRoom("dm", "", me.userId, listOf(me.userId, other.userId))
            }
            Reply.json(jsonOf("room_id" to room.id))
        }
    }

    fun groupJson(room: Room, viewer: Employee): JsonObject = jsonOf(
        "room_id" to room.id,
        "name" to room.name,
        "topic" to room.topic,
        "avatar_url" to room.avatarUrl,
        "creator_matrix_user_id" to room.creator,
        "member_matrix_user_ids" to room.members.toList(),
        "member_count" to room.members.size,
        "can_add_members" to true,
        "can_manage_members" to (room.creator == viewer.userId),
    )

    /** A group the caller belongs to. */
    private fun group(call: Call): Room {
        val room = state.room(call.groups[0])
        if (room.kind != "group" || call.me.userId !in synchronized(state.lock) { room.members }) throw Failure(404, "Группа не найдена")
        return room
    }

    private fun byEmail(email: String?): Employee =
        state.employees.firstOrNull { it.email.equals(email?.trim(), ignoreCase = true) }
            ?: throw Failure(404, "Сотрудник с такой почтой не зарегистрирован в системе. Обратитесь к администратору")

    fun profile(employee: Employee): JsonObject = jsonOf(
        "account_id" to employee.accountId,
        "phone" to employee.phone,
        "corporate_email" to employee.email,
        "full_name" to employee.fullName,
        "roles" to employee.roleKeys.map { key -> jsonOf("role_id" to "role-$key", "role_key" to key, "name" to (state.roleNames[key] ?: key)) },
        "permissions" to employee.permissions,
        "name_confirmed" to employee.nameConfirmed,
        "phone_confirmed" to employee.phoneConfirmed,
        "manager_code" to employee.managerCode,
    )

    fun directoryEntry(employee: Employee): JsonObject = jsonOf(
        "account_id" to employee.accountId,
        "full_name" to employee.fullName,
        "corporate_email" to employee.email,
        "phone" to employee.phone,
        "matrix_user_id" to employee.userId,
        "department" to state.departments.firstOrNull { it.s("department_id") == employee.departmentId },
    )

    /** A directory change raises the revision and says so in the employees' space room. */
    private fun changeDirectory() {
        synchronized(state.lock) { state.directoryRevision++ }
        state.append(state.spaceRoom, state.spaceRoom.creator, "ru.saydocrm.directory", jsonOf("revision" to state.directoryRevision))
    }
}
