package com.norvitra.rmk.employee

/**
 * positive separates favourable notices from unfavourable ones.
 */
internal data class ContractorNotice(val message: String, val positive: Boolean)
