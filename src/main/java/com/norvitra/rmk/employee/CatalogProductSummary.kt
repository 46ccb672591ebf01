/*
 * Serializable catalog product summary whose snake_case JSON keys map to Kotlin properties, with
 * an optional nested CatalogProductType.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only product_type and first_image_id have defaults, so the other five keys must be present for
 * decoding to succeed.
 */
@Serializable
data class CatalogProductSummary(
    @SerialName("product_id") val productId: String,
    @SerialName("section_id") val sectionId: String,
    val name: String,
    @SerialName("document_name") val documentName: String,
    @SerialName("product_type") val productType: CatalogProductType? = null,
    /** May be null. */
    @SerialName("first_image_id") val firstImageId: String? = null,
    @SerialName("image_count") val imageCount: Int,
)
