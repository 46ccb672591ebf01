/*
 * Callback that marks this card's company for editing by writing it into the shared editingCompany
 * state.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.MutableState

internal class EditCompanyAction(
    private val company: ContractorCompany,
    private val editingCompany: MutableState<ContractorCompany?>,
) : () -> Unit {
    override fun invoke() {
        setEditingCompany(editingCompany, company)
    }
}
