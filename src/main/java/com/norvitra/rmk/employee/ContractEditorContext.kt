/*
 * Holds the contract editor's state, decoded with kotlinx.serialization; the server date is read
 * from the "server_date" key.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Lines and history default to empty lists, so input that omits them still decodes.
 */
@Serializable
data class ContractEditorContext(
    @SerialName("server_date") val serverDate: String,
    val template: ContractEditorTemplate,
    val lines: List<ContractEditorLine> = emptyList(),
    val history: List<ContractHistoryOption> = emptyList()
)
