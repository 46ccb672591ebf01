/*
 * Holds the decoded "joined" map of member entries; an absent field decodes as an empty map.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.Serializable

@Serializable
data class MatrixJoinedMembersResponse(
    val joined: Map<String, MatrixJoinedMember> = emptyMap()
)
