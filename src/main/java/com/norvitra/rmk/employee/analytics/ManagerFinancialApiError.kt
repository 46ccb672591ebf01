/*
 * Error body decoded with kotlinx.serialization, where detail stays null when the field is
 * missing.
 */
package com.norvitra.rmk.employee.analytics

import kotlinx.serialization.Serializable

@Serializable
internal data class ManagerFinancialApiError(
    val detail: String? = null,
)
