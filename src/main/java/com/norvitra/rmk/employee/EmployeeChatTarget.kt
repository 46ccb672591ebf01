/*
 * Describes which chat an employee opens and the room id it resolves to; only Direct may have a
 * null room, and every other case reads its id from its preview.
 */
package com.norvitra.rmk.employee

sealed interface EmployeeChatTarget {
    val roomId: String?

    data class Direct(
        val employee: EmployeeDirectoryEntry,
        override val roomId: String?,
    ) : EmployeeChatTarget

    data class Group(
        val group: EmployeeGroupRoomPreview,
    ) : EmployeeChatTarget {
        override val roomId: String = group.roomId
    }

    data class Deal(
        val deal: EmployeeDealRoomPreview,
    ) : EmployeeChatTarget {
        override val roomId: String = deal.roomId
    }

    data class ClientDeal(
        val deal: EmployeeDealRoomPreview,
    ) : EmployeeChatTarget {
        /**
         * Reads the preview's clientRoomId, whereas Deal reads roomId, so one deal preview can
         * back both targets.
         */
        override val roomId: String = deal.clientRoomId
    }

    data class NewRequest(
        val request: EmployeeClientCasePreview,
    ) : EmployeeChatTarget {
        override val roomId: String = request.roomId
    }
}
