/*
 * One serializable forecast payment; its date, read from the JSON key payment_date, and its amount
 * both stay strings.
 */
package com.norvitra.rmk.employee.analytics

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ManagerForecastPayment(
    @SerialName("payment_date") val paymentDate: String,
    val amount: String,
)
