package com.norvitra.rmk.employee

/**
 * File-private; positive separates favourable notices from unfavourable ones.
 */
private data class ContractorNotice(val message: String, val positive: Boolean)
