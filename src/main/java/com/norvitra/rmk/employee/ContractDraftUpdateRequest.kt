/*
 * Holds the JSON body for updating a contract draft as one immutable Kotlin value that
 * kotlinx.serialization decodes and encodes. Most properties map to snake_case JSON keys through
 * @SerialName. Currency, note, items and payments keep their own names. The class holds no logic
 * and checks no formats, so dates, amounts, percentages and identifiers travel as raw strings, and
 * empty strings pass through unchanged. Nested line items and payments are handled by the
 * serializers of their own element types.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only templateId, legalEntityId and bankAccountId have default values, so only those three keys
 * may be left out of the JSON. With default Json settings every other key must be present,
 * including nullable ones such as passport_issue_date, delivery_days or approbation_end_date.
 * These accept an explicit null but raise MissingFieldException when absent. The three Int?
 * fields, delivery_days, warranty_months and approbation_days, need a whole number, so a value
 * such as 14.5 fails decoding. Amounts such as total_amount and shipment_payment_percent are
 * strings, so 14.5 there is kept as written, and any parsing or range check happens elsewhere.
 * Properties are val, so changing a request means calling copy.
 */
@Serializable
data class ContractDraftUpdateRequest(
    @SerialName("template_id") val templateId: String? = null,
    @SerialName("legal_entity_id") val legalEntityId: String? = null,
    @SerialName("bank_account_id") val bankAccountId: String? = null,
    @SerialName("document_kind") val documentKind: String,
    @SerialName("counterparty_kind") val counterpartyKind: String,
    val currency: String,
    @SerialName("is_endo") val isEndo: Boolean,
    @SerialName("includes_commissioning") val includesCommissioning: Boolean,

    @SerialName("counterparty_full_name") val counterpartyFullName: String,
    @SerialName("counterparty_short_name") val counterpartyShortName: String,
    @SerialName("counterparty_inn") val counterpartyInn: String,
    @SerialName("counterparty_kpp") val counterpartyKpp: String,
    @SerialName("counterparty_ogrn") val counterpartyOgrn: String,
    @SerialName("counterparty_ogrnip") val counterpartyOgrnip: String,
    @SerialName("counterparty_legal_address") val counterpartyLegalAddress: String,
    @SerialName("counterparty_postal_address") val counterpartyPostalAddress: String,
    @SerialName("counterparty_bank_details") val counterpartyBankDetails: String,
    @SerialName("counterparty_account_number") val counterpartyAccountNumber: String,
    @SerialName("counterparty_bank_name") val counterpartyBankName: String,
    @SerialName("counterparty_bik") val counterpartyBik: String,
    @SerialName("counterparty_correspondent_account") val counterpartyCorrespondentAccount: String,
    @SerialName("counterparty_signer_full_name") val counterpartySignerFullName: String,
    @SerialName("counterparty_signer_position") val counterpartySignerPosition: String,
    @SerialName("counterparty_signer_position_genitive") val counterpartySignerPositionGenitive: String,
    @SerialName("counterparty_signer_position_title") val counterpartySignerPositionTitle: String,
    @SerialName("counterparty_signer_basis") val counterpartySignerBasis: String,
    @SerialName("counterparty_phone") val counterpartyPhone: String,
    @SerialName("counterparty_email") val counterpartyEmail: String,

    // For individuals
    @SerialName("passport_series") val passportSeries: String,
    @SerialName("passport_number") val passportNumber: String,
    @SerialName("passport_issued_by") val passportIssuedBy: String,
    @SerialName("passport_issue_date") val passportIssueDate: String?,
    @SerialName("passport_department_code") val passportDepartmentCode: String,
    @SerialName("registration_address") val registrationAddress: String,

    @SerialName("total_amount") val totalAmount: String,
    @SerialName("vat_mode") val vatMode: String,
    @SerialName("exchange_rate_markup_percent") val exchangeRateMarkupPercent: String,
    @SerialName("exchange_rate_rule") val exchangeRateRule: String,

    @SerialName("delivery_address") val deliveryAddress: String,
    @SerialName("delivery_type") val deliveryType: String,
    @SerialName("delivery_days") val deliveryDays: Int?,
    @SerialName("shipment_payment_percent") val shipmentPaymentPercent: String?,
    @SerialName("transport_expenses_by") val transportExpensesBy: String,
    @SerialName("commissioning_by") val commissioningBy: String,

    @SerialName("warranty_months") val warrantyMonths: Int?,
    @SerialName("warranty_start_condition") val warrantyStartCondition: String,
    @SerialName("warranty_custom_text") val warrantyCustomText: String,

    @SerialName("package_options") val packageOptions: String,
    @SerialName("extra_equipment") val extraEquipment: String,
    @SerialName("desired_condition") val desiredCondition: String,
    @SerialName("desired_year") val desiredYear: String,
    @SerialName("leasing_company") val leasingCompany: String,
    @SerialName("final_recipient") val finalRecipient: String,

    @SerialName("approbation_start_date") val approbationStartDate: String?,
    @SerialName("approbation_end_date") val approbationEndDate: String?,
    @SerialName("approbation_days") val approbationDays: Int?,
    @SerialName("contract_email") val contractEmail: String,

    val note: String,

    val items: List<ContractDraftItem>,
    val payments: List<ContractDraftPayment>
)
