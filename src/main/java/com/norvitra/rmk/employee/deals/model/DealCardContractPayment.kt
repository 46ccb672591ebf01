/*
 * Serializable contract payment term, which by default covers 100 percent with an empty
 * due_condition.
 */
package com.norvitra.rmk.employee.deals.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DealCardContractPayment(
    val percent: String = "100",
    @SerialName("due_condition") val dueCondition: String = "",
)
