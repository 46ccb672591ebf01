package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A bank account attached to a contract. Only id and title are required;
 * the requisites default to empty strings and the currency to RUB.
 */
@Serializable
data class ContractBankAccount(
    val id: String,
    val title: String,
    @SerialName("bank_name") val bankName: String = "",
    val bik: String = "",
    @SerialName("account_number") val accountNumber: String = "",
    @SerialName("correspondent_account") val correspondentAccount: String = "",
    val currency: String = "RUB",
)
