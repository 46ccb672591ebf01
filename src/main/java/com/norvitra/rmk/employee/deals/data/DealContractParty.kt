/*
 * Holds one contract party's legal details; only legalName and inn are required when decoding.
 */
package com.norvitra.rmk.employee.deals.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing optional keys decode to their defaults, and counterpartyKind becomes "legal_entity".
 */
@Serializable
data class DealContractParty(
    @SerialName("legal_name") val legalName: String,
    val inn: String,
    val kpp: String = "",
    val ogrn: String = "",
    @SerialName("legal_address") val legalAddress: String = "",
    @SerialName("counterparty_kind") val counterpartyKind: String = "legal_entity",
)
