/*
 * Holds a contractor's details as a kotlinx-serializable value, mapping snake_case keys onto
 * Kotlin properties.
 */
package com.norvitra.rmk.employee.deals.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only legalName and inn have no defaults, so decoding fails without them; other absent keys
 * become empty strings, null, or a default ContractorDadataProfile().
 */
@Serializable
data class CaseContractorInfo(
    @SerialName("legal_name")
    val legalName: String,
    val inn: String,
    val phone: String = "",
    val manager: CaseContractorManagerInfo? = null,
    val kpp: String = "",
    val ogrn: String = "",
    @SerialName("legal_address")
    val legalAddress: String = "",
    @SerialName("client_type")
    val clientType: String? = null,
    @SerialName("client_source")
    val clientSource: String? = null,
    val notes: String = "",
    val dadata: ContractorDadataProfile = ContractorDadataProfile(),
)
