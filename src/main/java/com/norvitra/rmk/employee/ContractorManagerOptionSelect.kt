/*
 * Invoking it reports the stored manager to onSelected and then sets expanded to false, the same
 * steps as the row's selection lambda.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

private class ContractorManagerOptionSelect(
    private val onSelected: (ContractorManagerOption) -> Unit,
    private val manager: ContractorManagerOption,
    private val expanded: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        onSelected(manager)
        expanded.value = false
    }
}
