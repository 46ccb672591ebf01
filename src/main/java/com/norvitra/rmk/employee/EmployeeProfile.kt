/*
 * Immutable profile value; roleKeys and permissions default to empty sets and managerCode to null,
 * while both confirmation flags must be passed.
 */
package com.norvitra.rmk.employee

data class EmployeeProfile(
    val accountId: String,
    val fullName: String,
    val corporateEmail: String,
    val phone: String,
    val rolesLabel: String,
    val roleKeys: Set<String> = emptySet(),
    val managerCode: String? = null,
    val permissions: Set<String> = emptySet(),
    val nameConfirmed: Boolean,
    val phoneConfirmed: Boolean,
)
