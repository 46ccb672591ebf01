package com.norvitra.rmk.employee

internal const val CRM_BASE_URL = "https://portal.example"
/**
 * Built at compile time from CRM_BASE_URL; callers get the value inlined.
 */
public const val DESKTOP_APP_URL = "$CRM_BASE_URL/app/"
