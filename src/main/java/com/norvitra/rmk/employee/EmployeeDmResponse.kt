/*
 * Decodes the room_id key of a JSON object into roomId.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class EmployeeDmResponse(
    @SerialName("room_id") val roomId: String,
)
