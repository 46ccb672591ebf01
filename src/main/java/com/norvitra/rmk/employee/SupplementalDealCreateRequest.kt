/*
 * Request body that sends a list of equipment names under the equipment_names JSON key.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SupplementalDealCreateRequest(
    @SerialName("equipment_names")
    val equipmentNames: List<String>,
)
