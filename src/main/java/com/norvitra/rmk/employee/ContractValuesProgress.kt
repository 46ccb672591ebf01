/*
 * Holds counts of shown values, filled and total editable values, and a percent.
 */
package com.norvitra.rmk.employee

data class ContractValuesProgress(
    val shown: Int,
    val editableFilled: Int,
    val editableTotal: Int,
    val percent: Int,
)
