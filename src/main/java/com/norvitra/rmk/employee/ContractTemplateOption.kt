package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Один вариант шаблона договора из каталога шаблонов.
 */
@Serializable
data class ContractTemplateOption(
    val id: String,
    val name: String,
    @SerialName("document_kind") val documentKind: String,
    @SerialName("counterparty_kind") val counterpartyKind: String,
    @SerialName("currency_scope") val currencyScope: String,
    @SerialName("is_endo") val isEndo: Boolean = false,
    @SerialName("includes_commissioning") val includesCommissioning: Boolean = false,
    @SerialName("bitrix_template_id") val referenceId: Int? = null,
    @SerialName("field_count") val fieldCount: Int = 0,
)
