/*
 * Holds an optional revision number and a flag for whether membership changed.
 */
package com.norvitra.rmk.employee

data class EmployeeDirectoryChange(
    val revision: Long?,
    val membershipChanged: Boolean
)
