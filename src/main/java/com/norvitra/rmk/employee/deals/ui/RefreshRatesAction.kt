package com.norvitra.rmk.employee.deals.ui

import androidx.compose.runtime.MutableState
import com.norvitra.rmk.employee.deals.data.DealCurrencyRates
import com.norvitra.rmk.employee.deals.model.DealPricingCalculation
import kotlinx.coroutines.CoroutineScope

/**
 * This holds the state that refreshRates needs, so the refresh can be passed around as a plain
 * no-argument callback.
 */
private class RefreshRatesAction(
    private val scope: CoroutineScope,
    private val loadingRates: MutableState<Boolean>,
    private val rateError: MutableState<String?>,
    private val loadRates: suspend () -> DealCurrencyRates,
    private val calculation: MutableState<DealPricingCalculation>,
) : () -> Unit {
    override fun invoke() {
        refreshRates(scope, loadingRates, rateError, loadRates, calculation)
    }
}
