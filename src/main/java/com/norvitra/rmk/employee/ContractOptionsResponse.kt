/*
 * Serializable payload listing the available contract legal entities, templates and variable
 * definitions.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every list defaults to empty, so a payload that omits a key still decodes; legal entities are
 * read from "legal_entities".
 */
@Serializable
data class ContractOptionsResponse(
    @SerialName("legal_entities") val legalEntities: List<ContractLegalEntity> = emptyList(),
    val templates: List<ContractTemplateOption> = emptyList(),
    val variables: List<ContractVariableDefinition> = emptyList(),
)
