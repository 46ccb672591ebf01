/*
 * Serializable tally of five integer counts; any field missing from the decoded input defaults to
 * zero.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.Serializable

@Serializable
data class ContractorActivityDistribution(
    val active: Int = 0,
    val attention: Int = 0,
    val cooling: Int = 0,
    val cold: Int = 0,
    val never: Int = 0,
)
