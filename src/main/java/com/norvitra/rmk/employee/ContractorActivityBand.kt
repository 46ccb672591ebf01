/*
 * Five contractor activity bands, serialized by lowercase serial names rather than constant names.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ContractorActivityBand {
    @SerialName("active")
    Active,

    @SerialName("attention")
    Attention,

    @SerialName("cooling")
    Cooling,

    @SerialName("cold")
    Cold,

    @SerialName("never")
    Never
}
