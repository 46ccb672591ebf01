package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Один раздел каталога со ссылкой на родителя через [parentId].
 * Товары здесь не хранятся, только их счётчики.
 */
@Serializable
data class CatalogSection(
    @SerialName("section_id") val sectionId: String,
    @SerialName("parent_id") val parentId: String? = null,
    val name: String,
    @SerialName("sort_order") val sortOrder: Int,
    @SerialName("product_count") val productCount: Int,
    @SerialName("descendant_product_count") val descendantProductCount: Int
)
