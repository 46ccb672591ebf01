/*
 * Groups a contractor's legal and contact details for serialization; three properties use
 * snake_case JSON keys, and clientType and notes default to null, so input lacking them still
 * decodes.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ContractorUpdatePayload(
    @SerialName("legal_name")
    val legalName: String,
    val kpp: String,
    val ogrn: String,
    @SerialName("legal_address")
    val legalAddress: String,
    val phone: String,
    @SerialName("client_type")
    val clientType: String? = null,
    val notes: String? = null,
)
