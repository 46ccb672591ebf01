/*
 * Holds an employee's login session and the text checks used around it: permission lookup, email
 * normalization, full-name validation and initials.
 */
package com.norvitra.rmk.employee

import java.util.Locale

data class EmployeeSession(
    val accessToken: String,
    val deviceId: String,
    val userId: String,
    val homeserverUrl: String,
    val profile: EmployeeProfile,
    val desktopPassword: String = ""
)

fun EmployeeSession.hasPermission(permission: String): Boolean =
    profile.permissions.contains(permission)

fun normalizeEmployeeEmail(raw: String): String? {
    val email = raw.trim().lowercase(Locale.ROOT)
    if (email.length !in 5..254 || !EMAIL_REGEX.matches(email)) return null
    return email
}

fun normalizeFullNameForUi(raw: String): String? {
    // Whitespace runs collapse, so "  Ann   Lee " becomes "Ann Lee". Blank input leaves a single
    // empty part and returns null.
    val normalized = raw.trim().split(Regex("\\s+")).joinToString(" ")
    val parts = normalized.split(" ")
    if (normalized.length !in 3..120 || parts.size < 2) return null
    if (parts.any { !isValidPersonNamePart(it) }) return null
    return normalized
}

/**
 * Hyphens and apostrophes may only join letter runs: "Mary-Jane" passes, but "-Ann" fails on an
 * empty segment.
 */
fun isValidPersonNamePart(part: String): Boolean =
    part.isNotEmpty() && part.split('-', '\'').all { segment ->
        segment.isNotEmpty() && segment.all(Char::isLetter)
    }

fun employeeInitials(fullName: String): String {
    val parts = fullName.trim().split(Regex("\\s+")).filter { it.isNotBlank() }.take(2)
    // Takes the first letter of up to two words. Blank input gets a fixed one-character default.
    return parts.joinToString("") { it.take(1).uppercase(Locale.ROOT) }.ifBlank { "\u0421" }
}

private val EMAIL_REGEX = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
