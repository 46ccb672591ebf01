/*
 * Serializable set of seven required, non-null strings describing a catalog product to create.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CatalogProductCreatePayload(
    @SerialName("section_id") val sectionId: String,
    @SerialName("product_type_id") val productTypeId: String,
    val name: String,
    @SerialName("document_name") val documentName: String,
    @SerialName("specification_text") val specificationText: String,
    @SerialName("registration_text") val registrationText: String,
    @SerialName("commercial_description") val commercialDescription: String,
)
