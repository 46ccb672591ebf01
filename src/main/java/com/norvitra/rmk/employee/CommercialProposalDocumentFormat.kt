/*
 * Lists the supported proposal document formats, each pairing an API string with a file extension
 * and MIME type.
 */
package com.norvitra.rmk.employee

enum class CommercialProposalDocumentFormat(
    val apiValue: String,
    val extension: String,
    val mimeType: String,
) {
    Pdf("pdf", "pdf", "application/pdf"),
    Docx("docx", "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");

    companion object {
        /**
         * Matches exactly and case-sensitively; null or unknown values give null.
         */
        fun fromApi(value: String?): CommercialProposalDocumentFormat? =
            entries.firstOrNull { it.apiValue == value }
    }
}
