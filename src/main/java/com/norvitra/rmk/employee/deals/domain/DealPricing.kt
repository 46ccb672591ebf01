/*
 * Turns the string inputs of a DealPricingCalculation into a cost, margin and price breakdown,
 * then writes the figures back as two-decimal strings. calculateDealPricing parses each input,
 * converts the purchase and delivery amounts at their currency rates, adds conversion, duty, VAT
 * and fixed costs into costRub, and takes the margin from either a target price or an entered
 * margin. withCalculatedFields runs it and copies the results, formatted by moneyWire, into the
 * calculation.
 */
package com.norvitra.rmk.employee.deals.domain

import com.norvitra.rmk.employee.deals.model.DealPricingCalculation
import java.math.BigDecimal
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.round

/**
 * A comma is read as the decimal separator, so "1,5" gives 1.5; blank or unparseable text gives
 * 0.0 instead of an error.
 */
private fun parse(value: String): Double =
    value
        .replace(',', '.')
        .toDoubleOrNull() ?: 0.0

/**
 * Any currency other than USD or EUR uses a rate of 1.0, and an empty rate makes the converted
 * amount 0.
 */
private fun DealPricingCalculation.convertedAmount(amount: String, currency: String): Double =
    parse(amount) *
        when (currency) {
            "USD" -> parse(usdRate)
            "EUR" -> parse(eurRate)
            else -> 1.0
        }

fun calculateDealPricing(value: DealPricingCalculation): DealPricingResult {
    val purchaseRub = value.convertedAmount(value.purchaseAmount, value.purchaseCurrency)
    val deliveryRub = value.convertedAmount(value.deliveryAmount, value.deliveryCurrency)
    val costBeforeCommission = purchaseRub + deliveryRub
    val conversionRub = parse(value.conversionPercent) * costBeforeCommission / 100.0
    val customsDutyRub = parse(value.customsDutyPercent) * costBeforeCommission / 100.0
    // VAT is charged on goods plus duty but not on conversion; for example, a base of 1000 with
    // 10% duty and 20% VAT gives (1000 + 100) * 0.2 = 220.
    val vatRub = (costBeforeCommission + customsDutyRub) * parse(value.vatPercent) / 100.0
    val costRub = costBeforeCommission + conversionRub + customsDutyRub + vatRub +
        parse(value.logisticsRub) + parse(value.installationRub)
    // In target_price mode the margin is what remains of the target after cost and can be
    // negative, so proposalPriceRub ends up equal to the target price.
    val marginRub = if (value.marginInputMode == "target_price") {
        parse(value.targetPriceRub) - costRub
    } else {
        parse(value.marginRub)
    }
    val proposalPriceRub = costRub + marginRub
    // A zero or negative price gives a marginPercent of 0 instead of dividing by it.
    val marginPercent = if (proposalPriceRub > 0.0) marginRub / proposalPriceRub * 100.0 else 0.0
    // A negative margin carries no profit tax.
    val profitTaxRub = max(marginRub, 0.0) * parse(value.profitTaxPercent) / 100.0
    return DealPricingResult(
        purchaseRub = purchaseRub,
        deliveryRub = deliveryRub,
        conversionRub = conversionRub,
        customsDutyRub = customsDutyRub,
        vatRub = vatRub,
        costRub = costRub,
        marginRub = marginRub,
        marginPercent = marginPercent,
        profitTaxRub = profitTaxRub,
        netMarginRub = marginRub - profitTaxRub,
        proposalPriceRub = proposalPriceRub,
    )
}

fun DealPricingCalculation.withCalculatedFields(): DealPricingCalculation {
    val result = calculateDealPricing(this)
    // importBaseRub has no field in the result, so it is built here as purchase plus delivery.
    return copy(
        source = "calculator",
        marginRub = result.marginRub.moneyWire(),
        purchaseRub = result.purchaseRub.moneyWire(),
        deliveryRub = result.deliveryRub.moneyWire(),
        importBaseRub = (result.purchaseRub + result.deliveryRub).moneyWire(),
        conversionRub = result.conversionRub.moneyWire(),
        customsDutyRub = result.customsDutyRub.moneyWire(),
        vatRub = result.vatRub.moneyWire(),
        costRub = result.costRub.moneyWire(),
        marginPercent = result.marginPercent.moneyWire(),
        profitTaxRub = result.profitTaxRub.moneyWire(),
        netMarginRub = result.netMarginRub.moneyWire(),
        proposalPriceRub = result.proposalPriceRub.moneyWire(),
    )
}

/**
 * kotlin.math.round rounds ties to even, and the fraction is padded with zeros. For example, 12.5
 * becomes "12.50". The number is written out in full, so 12345678.9 stays "12345678.90".
 */
fun Double.moneyWire(decimals: Int = 2): String {
    val factor = 10.0.pow(decimals)
    val normalized = round(this * factor) / factor
    val text = BigDecimal.valueOf(normalized).toPlainString().split('.')
    val fraction = (text.getOrNull(1).orEmpty()).padEnd(decimals, '0').take(decimals)
    return if (decimals == 0) text[0] else "${text[0]}.$fraction"
}
