/*
 * Holds the unformatted Double figures that calculateDealPricing produces, before moneyWire turns
 * them into strings.
 */
package com.norvitra.rmk.employee.deals.domain

data class DealPricingResult(
    val purchaseRub: Double,
    val deliveryRub: Double,
    val conversionRub: Double,
    val customsDutyRub: Double,
    val vatRub: Double,
    val costRub: Double,
    val marginRub: Double,
    val marginPercent: Double,
    val profitTaxRub: Double,
    val netMarginRub: Double,
    val proposalPriceRub: Double,
)
