package com.norvitra.rmk.employee

import kotlinx.serialization.Serializable

/**
 * The CRM's error body; detail is null when the body lacks it.
 */
@Serializable
data class ApiError(val detail: String? = null)
