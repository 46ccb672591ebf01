package com.norvitra.rmk.employee

/**
 * The latest activity of a client-case room, as the Matrix sync sees it.
 */
data class EmployeeCaseRoomActivity(
    val timestamp: Long,
    val unreadCount: Long,
    val lastMessage: String,
)
