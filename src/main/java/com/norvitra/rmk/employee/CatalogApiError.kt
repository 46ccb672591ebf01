package com.norvitra.rmk.employee

import kotlinx.serialization.Serializable

/**
 * Error response body carrying an optional human-readable `detail` message.
 */
@Serializable
internal data class CatalogApiError(val detail: String? = null)
