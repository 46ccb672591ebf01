/*
 * Reads the joined_rooms JSON array into a list, which is empty when the field is absent.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MatrixJoinedRoomsResponse(
    @SerialName("joined_rooms")
    val joinedRooms: List<String> = emptyList()
)
