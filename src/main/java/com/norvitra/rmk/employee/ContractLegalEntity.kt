/*
 * Describes a legal entity on a contract as a serializable record, using snake_case serial names
 * for its multiword fields.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires only id and title; any other field that is absent defaults to empty.
 */
@Serializable
data class ContractLegalEntity(
    val id: String,
    val title: String,
    @SerialName("short_name") val shortName: String = "",
    @SerialName("full_name") val fullName: String = "",
    val inn: String = "",
    val kpp: String = "",
    val ogrn: String = "",
    @SerialName("legal_address") val legalAddress: String = "",
    val email: String = "",
    val phone: String = "",
    val banks: List<ContractBankAccount> = emptyList(),
)
