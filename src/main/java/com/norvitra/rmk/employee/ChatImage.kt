package com.norvitra.rmk.employee

/**
 * Изображение в сообщении чата.
 *
 * [mxcUri] и [thumbnailMxcUri] могут быть null; [localBytes] хранит локальные байты изображения.
 */
data class ChatImage(
    val mxcUri: String? = null,
    val thumbnailMxcUri: String? = null,
    val localBytes: ByteArray? = null,
    val width: Int? = null,
    val height: Int? = null,
    val fileName: String,
    val mimeType: String = "image/jpeg"
)
