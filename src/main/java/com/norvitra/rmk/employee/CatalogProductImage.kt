package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A product image; its bytes come from /catalog/images/{image_id}.
 */
@Serializable
data class CatalogProductImage(
    @SerialName("image_id") val imageId: String,
)
