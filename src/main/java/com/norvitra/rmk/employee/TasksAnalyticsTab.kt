/*
 * Two fixed tab choices, Tasks and Analytics, each holding its own display title.
 */
package com.norvitra.rmk.employee

enum class TasksAnalyticsTab(val title: String) {
    Tasks("Задачи"),
    Analytics("Аналитика"),
}
