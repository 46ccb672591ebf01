/*
 * Holds one deal's pricing as a serializable value: purchase and delivery amounts with their
 * currencies, exchange rates, percentages, ruble amounts and a margin mode. Every numeric value is
 * kept as a String, so any arithmetic on them has to parse those strings first. The SerialName
 * annotations map each property to a snake_case JSON key.
 */
package com.norvitra.rmk.employee.deals.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, a property that has a default is optional when decoding, so a
 * missing key takes its default: "0" for numbers, "EUR" for currencies, "margin" for the mode, 2
 * for version and an empty rate_date.
 */
@Serializable
data class DealPricingCalculation(
    val version: Int = 2,
    val source: String = "manual",
    @SerialName("purchase_amount") val purchaseAmount: String = "0",
    @SerialName("purchase_currency") val purchaseCurrency: String = "EUR",
    @SerialName("delivery_amount") val deliveryAmount: String = "0",
    @SerialName("delivery_currency") val deliveryCurrency: String = "EUR",
    @SerialName("usd_rate") val usdRate: String = "0",
    @SerialName("eur_rate") val eurRate: String = "0",
    @SerialName("rate_date") val rateDate: String = "",
    @SerialName("rate_source") val rateSource: String = "Банк России",
    @SerialName("conversion_percent") val conversionPercent: String = "0",
    @SerialName("vat_percent") val vatPercent: String = "0",
    @SerialName("customs_duty_percent") val customsDutyPercent: String = "0",
    @SerialName("logistics_rub") val logisticsRub: String = "0",
    @SerialName("installation_rub") val installationRub: String = "0",
    @SerialName("margin_input_mode") val marginInputMode: String = "margin",
    @SerialName("margin_rub") val marginRub: String = "0",
    @SerialName("target_price_rub") val targetPriceRub: String = "0",
    @SerialName("profit_tax_percent") val profitTaxPercent: String = "0",
    @SerialName("purchase_rub") val purchaseRub: String = "0",
    @SerialName("delivery_rub") val deliveryRub: String = "0",
    @SerialName("import_base_rub") val importBaseRub: String = "0",
    @SerialName("conversion_rub") val conversionRub: String = "0",
    @SerialName("customs_duty_rub") val customsDutyRub: String = "0",
    @SerialName("vat_rub") val vatRub: String = "0",
    @SerialName("cost_rub") val costRub: String = "0",
    @SerialName("margin_percent") val marginPercent: String = "0",
    @SerialName("profit_tax_rub") val profitTaxRub: String = "0",
    @SerialName("net_margin_rub") val netMarginRub: String = "0",
    @SerialName("proposal_price_rub") val proposalPriceRub: String = "0",
)
