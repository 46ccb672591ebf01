/*
 * Lists the selectable deal periods, each with its display title.
 */
package com.norvitra.rmk.employee

internal enum class CoordinatorAnalyticsDealPeriod(val title: String) {
    Month("Месяц"),
    Quarter("Квартал"),
    Year("Год"),
    All("Всего"),
}
