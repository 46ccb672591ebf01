/*
 * Describes the JSON body returned after sign-in as a kotlinx.serialization data class, mapping
 * snake_case keys to Kotlin properties.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only accountId, phone, homeserverUrl and matrixLogin lack defaults, so decoding fails when any
 * is missing; other absent keys become null, empty lists or false.
 */
@Serializable
data class AuthResponse(
    @SerialName("account_id") val accountId: String,
    val phone: String,
    @SerialName("corporate_email") val corporateEmail: String? = null,
    @SerialName("full_name") val fullName: String? = null,
    val roles: List<WorkRoleResponse> = emptyList(),
    val permissions: List<String> = emptyList(),
    @SerialName("name_confirmed") val nameConfirmed: Boolean = false,
    @SerialName("phone_confirmed") val phoneConfirmed: Boolean = false,
    @SerialName("manager_code") val managerCode: String? = null,
    @SerialName("homeserver_url") val homeserverUrl: String,
    @SerialName("matrix_login") val matrixLogin: MatrixLoginInfo
)
