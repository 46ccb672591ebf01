/*
 * Holds one room's preview data: employee, timestamp and unread count.
 */
package com.norvitra.rmk.employee

data class EmployeeRoomPreview(
    val roomId: String,
    val employee: EmployeeDirectoryEntry,
    val timestamp: Long,
    val unreadCount: Long
)
