/*
 * Maps stored marketing codes to Russian display labels. Four code-to-label lists feed one private
 * lookup, and four public wrappers choose the list and whether the client-app code is accepted.
 */
package com.norvitra.rmk.employee.deals.model

internal val LEAD_SOURCE_OPTIONS = listOf(
    "exhibition" to "Выставка",
    "website" to "Сайт",
    "called" to "Позвонил",
    "social_media" to "Соцсети"
)

internal val CLIENT_TYPE_OPTIONS = listOf(
    "private_medical_center" to "Частный медицинский центр",
    "state_organization" to "Государственная организация",
    "trading_organization" to "Торгующая организация",
    "individual" to "Физическое лицо"
)

internal val CLIENT_SOURCE_OPTIONS = listOf(
    "field_search" to "Полевой поиск",
    "called" to "Позвонил",
    "website" to "Сайт",
    "social_media" to "Соцсети"
)

internal val EQUIPMENT_REQUEST_OPTIONS = listOf(
    "ultrasound" to "УЗИ",
    "endo" to "Эндо",
    "ophthalmo" to "Офтальмо",
    "radiology" to "Лучевая",
    "service" to "Сервис"
)

/**
 * Only the lead-source and client-source lookups accept this code, and they resolve it even though
 * no option list contains it.
 */
internal const val MARKETING_CODE_CLIENT_APP = "client_app"

private val CLIENT_APP_OPTION = MARKETING_CODE_CLIENT_APP to "Клиентское приложение"

private fun dictionaryLabel(
    options: List<Pair<String, String>>,
    code: String?,
    includeClientApp: Boolean = false
): String {
    // A null or blank code yields an empty string without searching the list.
    if (code.isNullOrBlank()) return ""
    if (includeClientApp && code == CLIENT_APP_OPTION.first) {
        return CLIENT_APP_OPTION.second
    }
    // The first pair whose code matches wins; an unknown code such as "fax" gives "" rather than
    // null.
    return options.firstOrNull { it.first == code }?.second.orEmpty()
}

internal fun leadSourceLabel(code: String?): String =
    dictionaryLabel(LEAD_SOURCE_OPTIONS, code, includeClientApp = true)

internal fun clientTypeLabel(code: String?): String =
    dictionaryLabel(CLIENT_TYPE_OPTIONS, code)

internal fun clientSourceLabel(code: String?): String =
    dictionaryLabel(CLIENT_SOURCE_OPTIONS, code, includeClientApp = true)

internal fun equipmentRequestLabel(code: String?): String =
    dictionaryLabel(EQUIPMENT_REQUEST_OPTIONS, code)
