/*
 * Holds one past contract as a kotlinx.serialization record whose snake_case wire keys map onto
 * camelCase Kotlin properties through SerialName.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The first five properties have no defaults, so decoding fails when any of their keys is missing.
 * The counterparty and delivery properties fall back to empty strings, so input that omits them
 * still decodes. Because this is a data class, equality and copy cover all fifteen properties.
 */
@Serializable
data class ContractHistoryOption(
    @SerialName("document_id") val documentId: String,
    @SerialName("case_id") val caseId: String,
    @SerialName("lead_number") val leadNumber: Long,
    @SerialName("deal_name") val dealName: String,
    @SerialName("contract_date") val contractDate: String,
    @SerialName("counterparty_account_number") val counterpartyAccountNumber: String = "",
    @SerialName("counterparty_bank_name") val counterpartyBankName: String = "",
    @SerialName("counterparty_bik") val counterpartyBik: String = "",
    @SerialName("counterparty_correspondent_account") val counterpartyCorrespondentAccount: String = "",
    @SerialName("counterparty_signer_full_name") val counterpartySignerFullName: String = "",
    @SerialName("counterparty_signer_position") val counterpartySignerPosition: String = "",
    @SerialName("counterparty_signer_basis") val counterpartySignerBasis: String = "",
    @SerialName("counterparty_phone") val counterpartyPhone: String = "",
    @SerialName("counterparty_email") val counterpartyEmail: String = "",
    @SerialName("delivery_address") val deliveryAddress: String = ""
)
