package com.norvitra.rmk.employee

/** Файл в сообщении чата. */
data class ChatFile(
    val mxcUri: String,
    val fileName: String,
    val mimeType: String,
    val size: Long? = null
)
