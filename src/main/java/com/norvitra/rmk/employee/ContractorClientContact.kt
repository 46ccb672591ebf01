package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

// Contractor directory item (account_id, full_name, phone, matrix_user_id).
// avatarMxc is local-only and is not serialized.
@Serializable
data class ContractorClientContact(
    @SerialName("account_id") val accountId: String,
    @SerialName("full_name") val fullName: String,
    val phone: String,
    @SerialName("matrix_user_id") val matrixUserId: String,
    @Transient val avatarMxc: String? = null,
)
