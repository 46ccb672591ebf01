/*
 * Serializable holder for a single token string, used with kotlinx.serialization.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.Serializable

@Serializable
data class MatrixLoginInfo(val token: String)
