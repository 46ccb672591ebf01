/*
 * Describes one serializable line of contract editor content; omitted fields take the defaults
 * shown, and font size uses the key font_size.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ContractEditorLine(
    val kind: String,
    val section: String = "body",
    val text: String = "",
    val alignment: String = "left",
    @SerialName("font_size")
    val fontSize: Float = 10f,
    val bold: Boolean = false,
    val cells: List<String> = emptyList(),
)
