/*
 * Holds a generated file's bytes, name and MIME type, plus optional share text and proposal
 * identifiers.
 */
package com.norvitra.rmk.employee

data class GeneratedDocument(
    val bytes: ByteArray,
    val fileName: String,
    val mimeType: String,
    val shareText: String? = null,
    val proposalId: String? = null,
    val proposalNumber: String? = null,
)
