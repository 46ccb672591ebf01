/*
 * Checks calculateDealPricing on one base calculation, a 1000 USD purchase at a rate of 90 with
 * 10% customs duty and 20% VAT, in both margin modes, and checks that moneyWire writes amounts
 * with exactly two decimals and no exponent.
 */
package com.norvitra.rmk.employee.deals

import com.norvitra.rmk.employee.deals.domain.calculateDealPricing
import com.norvitra.rmk.employee.deals.domain.moneyWire
import com.norvitra.rmk.employee.deals.model.DealPricingCalculation
import org.junit.Assert.assertEquals
import org.junit.Test

class DealPricingTest {
    private val base = DealPricingCalculation(purchaseAmount = "1000", purchaseCurrency = "USD", usdRate = "90", customsDutyPercent = "10", vatPercent = "20")

    @Test
    fun costCountsDutyAndVatAndTheMarginModesGiveThePrice() {
        // 90 000 purchase, 9 000 duty, VAT on both: 19 800.
        val byMargin = calculateDealPricing(base.copy(marginRub = "11200"))
        // Adding the 11 200 margin to the 118 800 cost gives the 130 000 price.
        assertEquals(118_800.0, byMargin.costRub, 0.001)
        assertEquals(130_000.0, byMargin.proposalPriceRub, 0.001)
        // A target price of 100 000 against the 118 800 cost leaves a margin of -18 800, and a
        // loss yields zero profit tax.
        val byTarget = calculateDealPricing(base.copy(marginInputMode = "target_price", targetPriceRub = "100000"))
        assertEquals(-18_800.0, byTarget.marginRub, 0.001)
        assertEquals(0.0, byTarget.profitTaxRub, 0.001)
    }

    @Test
    fun moneyIsWrittenInFullWithTwoDecimals() {
        // Ten million must stay in full, where Double.toString would give 1.0E7.
        assertEquals("12345678.90", 12_345_678.9.moneyWire())
        assertEquals("10000000.00", 10_000_000.0.moneyWire())
        assertEquals("12.50", 12.5.moneyWire())
    }
}
