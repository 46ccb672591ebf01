/*
 * Describes one contract variable for kotlinx serialization; omitted source, source title and
 * template ids take defaults.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two properties read snake-case JSON keys.
 */
@Serializable
data class ContractVariableDefinition(
    val path: String,
    val title: String,
    val group: String,
    val phase: String,
    val source: String = "contract_draft",
    @SerialName("source_title")
    val sourceTitle: String = "Заполняется в договоре",
    @SerialName("template_ids")
    val templateIds: List<Int> = emptyList()
)
