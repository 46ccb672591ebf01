/*
 * Describes a generated contract document and its DOCX and PDF file names, linked to the proposal
 * it came from.
 */
package com.norvitra.rmk.employee

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any key is missing.
 */
@Serializable
data class GeneratedContractResponse(
    @SerialName("document_id") val documentId: String,
    val version: Int,
    @SerialName("contract_number") val contractNumber: String,
    @SerialName("source_proposal_number") val sourceProposalNumber: String,
    @SerialName("docx_file_name") val docxFileName: String,
    @SerialName("pdf_file_name") val pdfFileName: String
)
