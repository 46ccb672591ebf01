/*
 * Groups case previews under one owner id and name, with a mine flag.
 */
package com.norvitra.rmk.employee

data class ManagerCasePreviewSection(
    val ownerId: String,
    val ownerName: String,
    val mine: Boolean,
    val items: List<ManagerCasePreviewItem>,
)
