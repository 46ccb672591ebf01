/*
 * Refreshes the currency rates of a pricing calculation held in Compose state by launching the
 * load on the caller's coroutine scope. RefreshRatesAction holds the same five arguments as a
 * function object, so the refresh can be passed wherever a () -> Unit callback is expected.
 * Callers read loadingRates and rateError to show progress and errors.
 */
package com.norvitra.rmk.employee.deals.ui

import androidx.compose.runtime.MutableState
import com.norvitra.rmk.employee.deals.data.DealCurrencyRates
import com.norvitra.rmk.employee.deals.model.DealPricingCalculation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * It holds the state objects themselves, so each invoke reads and writes the caller's current
 * values.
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

/**
 * Loads the current rates into the calculation's USD and EUR fields; one load runs at a time and
 * a failure is shown, not thrown.
 */
internal fun refreshRates(
    scope: CoroutineScope,
    loadingRates: MutableState<Boolean>,
    rateError: MutableState<String?>,
    loadRates: suspend () -> DealCurrencyRates,
    calculation: MutableState<DealPricingCalculation>,
) {
    // If a load is already running, a second call returns without launching another.
    if (loadingRates.value) return
    // The flag is set before launching, so the guard holds even before the coroutine starts.
    loadingRates.value = true
    // Clears the previous error, so an old message is not shown during the new attempt.
    rateError.value = null
    scope.launch {
        // A currency missing from the response is stored as empty through orEmpty. Its earlier
        // rate is not kept.
        runCatching { loadRates() }
            .onSuccess { rates ->
                calculation.value = calculation.value.copy(
                    usdRate = rates.rates["USD"].orEmpty(),
                    eurRate = rates.rates["EUR"].orEmpty(),
                    rateDate = rates.date,
                    rateSource = rates.source,
                )
            }
            .onFailure { rateError.value = it.message ?: "Не удалось обновить курсы" }
        // Runs after both success and failure, so a later call can start a new load.
        loadingRates.value = false
    }
}
