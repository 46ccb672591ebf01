package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Matrix群聊摘要。
 */
@Serializable
data class EmployeeGroupRoomPreview(
    @SerialName("room_id")
    val roomId: String,
    val name: String,
    val topic: String = "",
    @SerialName("avatar_url")
    val avatarMxc: String? = null,
    @SerialName("creator_matrix_user_id")
    val creatorMatrixUserId: String,
    @SerialName("member_matrix_user_ids")
    val memberMatrixUserIds: List<String> = emptyList(),
    @SerialName("member_count")
    val memberCount: Int = 0,
    @SerialName("can_add_members")
    val canAddMembers: Boolean = true,
    @SerialName("can_manage_members")
    val canManageMembers: Boolean = false,
    @SerialName("failed_member_account_ids")
    val failedMemberAccountIds: List<String> = emptyList(),
    @Transient
    val timestamp: Long = 0L,
    @Transient
    val unreadCount: Long = 0L,
)
