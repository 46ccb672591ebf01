package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Contractor creation body: five company legal requisites plus a contact phone.
@Serializable
data class ContractorCreatePayload(
    @SerialName("legal_name") val legalName: String,
    val inn: String,
    val kpp: String,
    val ogrn: String,
    @SerialName("legal_address") val legalAddress: String,
    val phone: String,
)
