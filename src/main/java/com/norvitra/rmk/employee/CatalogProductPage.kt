package com.norvitra.rmk.employee

import kotlinx.serialization.Serializable

/**
 * One page of catalog products; total counts all matches, not only this page.
 */
@Serializable
data class CatalogProductPage(
    val items: List<CatalogProductSummary> = emptyList(),
    val total: Int = 0,
)
