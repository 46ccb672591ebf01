/*
 * Holds a contractor's legal details as serializable JSON; decoding requires every key except
 * phone, which becomes an empty string when absent.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ContractorLookupResult(
    @SerialName("legal_name") val legalName: String,
    val inn: String,
    val kpp: String,
    val ogrn: String,
    @SerialName("legal_address") val legalAddress: String,
    val phone: String = "",
)
