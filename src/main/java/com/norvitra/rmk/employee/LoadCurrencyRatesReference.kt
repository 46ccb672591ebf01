/*
 * Adapts the repository's currency-rate load into a suspend function with no arguments.
 */
package com.norvitra.rmk.employee

import com.norvitra.rmk.employee.deals.data.DealCurrencyRates

private class LoadCurrencyRatesReference(private val repository: EmployeeChatRepository) : suspend () -> DealCurrencyRates {
    override suspend fun invoke(): DealCurrencyRates = repository.loadCurrencyRates()
}
