/*
 * Serializable error body; detail falls back to null when the field is absent.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.Serializable

@Serializable
internal data class ClientCaseApiError(val detail: String? = null)
