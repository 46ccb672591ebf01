package com.norvitra.rmk.employee

/**
 * Private to this file; title is the user-facing label for each view.
 */
private enum class CoordinatorAnalyticsView(val title: String) {
    Managers("Менеджеры"),
    Contractors("Контрагенты"),
}
