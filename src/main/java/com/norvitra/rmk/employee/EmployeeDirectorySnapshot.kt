/*
 * Bundles employee entries with a revision number and an optional space room id.
 */
package com.norvitra.rmk.employee

data class EmployeeDirectorySnapshot(
    val employees: List<EmployeeDirectoryEntry>,
    val revision: Long,
    val spaceRoomId: String?,
)
