/*
 * Converts amounts between currencies through ruble-based rates, formats money with space-grouped
 * digits and optional compact suffixes, and masks, parses and prints dates as DD.MM.YYYY. RUB
 * counts as 1.0, so every other rate acts as rubles per unit, and any pair is bridged by
 * multiplying by the source rate and dividing by the target rate. Money formatting hands all digit
 * work to the private number formatter.
 */
package com.norvitra.rmk.employee.analytics

import com.norvitra.rmk.employee.deals.data.DealCurrencyRates
import kotlinx.datetime.LocalDate

internal val managerDisplayCurrencies = listOf(
    ManagerDisplayCurrency("RUB", "₽", "Российский рубль"),
    ManagerDisplayCurrency("USD", "$", "Доллар США"),
    ManagerDisplayCurrency("EUR", "€", "Евро"),
    ManagerDisplayCurrency("CNY", "¥", "Китайский юань"),
)

internal fun convertFinancialAmount(
    amount: Double,
    sourceCurrency: String,
    targetCurrency: String,
    rates: DealCurrencyRates,
): Double? {
    if (!amount.isFinite()) return null
    val sourceRate = financialCurrencyRate(sourceCurrency, rates) ?: return null
    val targetRate = financialCurrencyRate(targetCurrency, rates) ?: return null
    // Example: 100 USD to EUR with rates 90 and 100 gives 100 * 90 / 100 = 90.
    return amount * sourceRate / targetRate
}

internal fun financialCurrencyRate(currency: String, rates: DealCurrencyRates): Double? {
    val normalized = currency.trim().uppercase()
    if (normalized == "RUB") return 1.0
    // Codes ignore case and surrounding spaces, and rate strings may use a decimal comma; zero,
    // negative or unparsable rates give null.
    val rate = rates.rates[normalized]?.replace(',', '.')?.toDoubleOrNull()
    return rate?.takeIf { it.isFinite() && it > 0 }
}

internal fun formatFinancialMoney(
    value: Double,
    currency: ManagerDisplayCurrency,
    compact: Boolean = false,
): String {
    if (!value.isFinite()) return "—"
    val absolute = kotlin.math.abs(value)
    // Compact mode divides by a thousand, million or billion and keeps one decimal, so 1 234 567
    // becomes 1,2 млн.
    val number = when {
        compact && absolute >= 1_000_000_000 -> "${formatFinancialNumber(value / 1_000_000_000, 1, true)} млрд"
        compact && absolute >= 1_000_000 -> "${formatFinancialNumber(value / 1_000_000, 1, true)} млн"
        compact && absolute >= 1_000 -> "${formatFinancialNumber(value / 1_000, 1, true)} тыс"
        absolute >= 100 -> formatFinancialNumber(value, 2, true)
        else -> formatFinancialNumber(value, 2, true)
    }
    return "$number ${currency.symbol}"
}

internal fun maskFinancialDateInput(value: String): String {
    // At most eight digits are kept, with dots placed before the third and fifth, so 01022024
    // becomes 01.02.2024.
    val digits = value.filter(Char::isDigit).take(8)
    return buildString {
        digits.forEachIndexed { index, char ->
            if (index == 2 || index == 4) append('.')
            append(char)
        }
    }
}

internal fun parseFinancialDateInput(value: String): LocalDate? {
    val parts = value.split('.')
    // Only exact DD.MM.YYYY shapes pass; impossible dates such as 31.02.2024 throw in LocalDate
    // and become null.
    if (parts.size != 3 || parts[0].length != 2 || parts[1].length != 2 || parts[2].length != 4) return null
    val day = parts[0].toIntOrNull() ?: return null
    val month = parts[1].toIntOrNull() ?: return null
    val year = parts[2].toIntOrNull() ?: return null
    return runCatching { LocalDate(year, month, day) }.getOrNull()
}

internal fun formatFinancialDateInput(date: LocalDate): String =
    "${date.day.toString().padStart(2, '0')}.${(date.month.ordinal + 1).toString().padStart(2, '0')}.${date.year}"

private fun formatFinancialNumber(value: Double, decimals: Int, trimZeros: Boolean): String {
    val scale = when (decimals) {
        0 -> 1L
        1 -> 10L
        else -> 100L
    }
    val scaled = kotlin.math.abs(value).times(scale).let { kotlin.math.round(it) }.toLong()
    // Group the integer part into blocks of three digits separated by spaces
    val whole = (scaled / scale).toString()
        .reversed()
        .chunked(3)
        .joinToString(" ")
        .reversed()
    if (decimals == 0) return if (value < 0) "-$whole" else whole
    val fraction = (scaled % scale).toString().padStart(decimals, '0').let {
        if (trimZeros) it.trimEnd('0') else it
    }
    val sign = if (value < 0) "-" else ""
    // Trimmed fractions lose trailing zeros, so 1234.5 prints as 1 234,5 and 1234.0 prints as 1
    // 234.
    return if (fraction.isBlank()) "$sign$whole" else "$sign$whole,$fraction"
}
