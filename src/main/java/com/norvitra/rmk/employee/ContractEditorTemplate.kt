/*
 * Serializable pair of an id and a name for a contract editor template.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.Serializable

@Serializable
data class ContractEditorTemplate(
    val id: String,
    val name: String,
)
