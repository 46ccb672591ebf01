/*
 * Holds one catalog product decoded with kotlinx.serialization, mapping snake_case keys such as
 * product_id to properties, while attributes, images and product type may be absent from the
 * input.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the last three properties have defaults, so input that lacks any earlier key fails to
 * decode instead of getting an empty value.
 */
@Serializable
data class CatalogProduct(
    @SerialName("product_id") val productId: String,
    @SerialName("section_id") val sectionId: String,
    @SerialName("section_name") val sectionName: String,
    val name: String,
    @SerialName("document_name") val documentName: String,
    @SerialName("specification_text") val specificationText: String,
    @SerialName("registration_text") val registrationText: String,
    @SerialName("commercial_description") val commercialDescription: String,
    val attributes: List<CatalogProductAttribute> = emptyList(),
    @SerialName("product_type") val productType: CatalogProductType? = null,
    val images: List<CatalogProductImage> = emptyList(),
)
