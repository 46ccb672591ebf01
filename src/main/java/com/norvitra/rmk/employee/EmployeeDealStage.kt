/*
 * Holds a serialized deal stage and turns its hex colour string into a Compose colour for display.
 */
package com.norvitra.rmk.employee

import androidx.compose.ui.graphics.Color
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmployeeDealStage(
    @SerialName("stage_id") val id: String,
    val title: String,
    val color: String,
    val position: Int,
    @SerialName("feature_key") val featureKey: String = "crm.generic_stage",
    val active: Boolean = true,
) {
    /**
     * Mirrors featureKey, so stages with no feature_key field report "crm.generic_stage".
     */
    val behaviorKey: String
        get() = featureKey

    val uiColor: Color
        get() {
            // Expects a 6-digit RGB hex, optionally prefixed with '#'; anything else uses the fallback colour.
            val safeHex = color.trim().removePrefix("#").takeIf { it.length == 6 }
            val rgb = safeHex?.toLongOrNull(16) ?: 0xD6D2C8L
            // Shifts and masks split the 24 bits into channels: "#1A2B3C" gives red 26, green 43,
            // blue 60.
            return Color(
                red = ((rgb shr 16) and 0xFF).toInt(),
                green = ((rgb shr 8) and 0xFF).toInt(),
                blue = (rgb and 0xFF).toInt(),
            )
        }
}
