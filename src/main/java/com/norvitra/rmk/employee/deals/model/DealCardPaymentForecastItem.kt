/*
 * Holds one forecast payment as text; its date comes from the JSON key payment_date, and any
 * missing key becomes an empty string.
 */
package com.norvitra.rmk.employee.deals.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DealCardPaymentForecastItem(
    @SerialName("payment_date") val paymentDate: String = "",
    val amount: String = "",
)
