/*
 * Describes a payment and its due terms as a kotlinx-serializable value, mapping snake_case keys
 * such as due_days onto camelCase properties.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that lacks any key: percent, amount,
 * dueDays and dueDate become null, the due settings become days, banking and contract_signed, and
 * the text fields become empty.
 */
@Serializable
data class ContractDraftPayment(
    val percent: String? = null,
    val amount: String? = null,
    @SerialName("due_days")
    val dueDays: Int? = null,
    @SerialName("due_mode")
    val dueMode: String = "days",
    @SerialName("due_unit")
    val dueUnit: String = "banking",
    @SerialName("due_event")
    val dueEvent: String = "contract_signed",
    @SerialName("due_date")
    val dueDate: String? = null,
    @SerialName("due_condition")
    val dueCondition: String = "",
    @SerialName("manual_condition")
    val manualCondition: String = "",
    @SerialName("size_text")
    val sizeText: String = "",
    val comment: String = ""
)
