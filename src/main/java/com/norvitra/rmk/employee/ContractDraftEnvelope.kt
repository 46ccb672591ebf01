package com.norvitra.rmk.employee

import kotlinx.serialization.Serializable

/**
 * A contract draft together with its items and payments, as a flat
 * `{draft, items, payments}` object. Missing lists decode as empty.
 */
@Serializable
data class ContractDraftEnvelope(
    val draft: ContractDraft,
    val items: List<ContractDraftItem> = emptyList(),
    val payments: List<ContractDraftPayment> = emptyList(),
)
