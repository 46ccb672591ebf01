/*
 * Serializable placeholder body whose only optional field defaults to null.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.Serializable

@Serializable
internal data class EmptyBody(val unused: String? = null)
