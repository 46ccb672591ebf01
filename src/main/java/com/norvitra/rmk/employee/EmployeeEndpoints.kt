package com.norvitra.rmk.employee

/**
 * The one base URL of every CRM call: BuildConfig.CRM_BASE_URL, unless the system property
 * crm.base.url points it elsewhere (the tests and the start point it at the stub on this machine).
 */
internal val CRM_BASE_URL: String get() = System.getProperty("crm.base.url") ?: BuildConfig.CRM_BASE_URL
/**
 * Built from CRM_BASE_URL.
 */
public val DESKTOP_APP_URL: String get() = "$CRM_BASE_URL/app/"
