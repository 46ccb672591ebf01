package com.norvitra.rmk.employee

/** Цифры из поля телефона как есть, не более 11. */
internal fun editableRussianPhoneDigits(raw: String): String =
    raw.filter(Char::isDigit).take(11)

/** Цифры локального номера для поля ввода, не более 10. */
internal fun russianPhoneInputDigits(raw: String): String =
    russianPhoneNationalDigits(raw).filter(Char::isDigit).take(10)

/** Возвращает только номер РФ без кода страны: 79001234567, 89001234567 или 9001234567 -> 9001234567. */
internal fun russianPhoneNationalDigits(raw: String): String {
    // A leading "+7" drops the first 7 at any length, so "+7 900" gives "900".
    val trimmed = raw.trim()
    val digits = trimmed.filter(Char::isDigit)
    return when {
        trimmed.startsWith("+7") && digits.startsWith("7") -> digits.drop(1)
        // Without "+7", only an 11-digit number starting with 7 or 8 loses its first digit; 10
        // digits stay as is.
        digits.length == 11 && (digits.startsWith("7") || digits.startsWith("8")) -> digits.drop(1)
        else -> digits
    }
}

/** Переводит цифры в UI-формат `+7 (900) 123-45-67`; сами цифры не теряются. */
internal fun formatRussianPhoneInput(raw: String): String {
    val digits = russianPhoneNationalDigits(raw)
    if (digits.isEmpty()) return ""
    // Over 10 national digits, the raw digits (at most 11) come back unformatted instead of being
    // cut.
    if (digits.length > 10) return editableRussianPhoneDigits(raw)
    return buildString {
        append("+7 (")
        append(digits.take(3))
        // The parenthesis closes only after three digits, so "90" shows as "+7 (90".
        if (digits.length >= 3) append(')')
        if (digits.length > 3) append(' ').append(digits.substring(3, minOf(digits.length, 6)))
        if (digits.length > 6) append('-').append(digits.substring(6, minOf(digits.length, 8)))
        if (digits.length > 8) append('-').append(digits.substring(8, minOf(digits.length, 10)))
    }
}

/** Возвращает номер для API: 79001234567. Для неполного номера возвращает null. */
internal fun normalizeRussianPhone(raw: String): String? {
    val digits = russianPhoneNationalDigits(raw)
    // For example, "8 (900) 123-45-67" gives "79001234567".
    return digits.takeIf { it.length == 10 }?.let { "7$it" }
}
