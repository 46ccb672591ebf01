/*
 * Wraps one no-argument callback, open, which callers invoke to start picking a contract file.
 */
package com.norvitra.rmk.employee

class ContractFilePickerHandle(
    val open: () -> Unit,
)
