/*
 * Serializable name/value pair; both property names are used as the serialized keys unchanged.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.Serializable

@Serializable
data class CatalogProductAttribute(
    val name: String,
    val value: String,
)
