/*
 * Bundles INN check state flags, result text and the check callback.
 */
package com.norvitra.rmk.employee

class PipelineInnCheck(
    val loading: Boolean,
    val resultText: String?,
    val resultIsError: Boolean,
    val newContractor: Boolean,
    val onCheck: () -> Unit,
)
