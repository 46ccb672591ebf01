/*
 * Carries a picked image's bytes, file name and MIME type.
 */
package com.norvitra.rmk.employee

data class PickedImage(
    val bytes: ByteArray,
    val fileName: String,
    val mimeType: String,
)
