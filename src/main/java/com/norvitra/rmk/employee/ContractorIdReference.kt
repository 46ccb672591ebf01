/*
 * Key function that identifies a contractor by its contractorId string.
 */
package com.norvitra.rmk.employee

internal object ContractorIdReference :
    (CoordinatorAnalyticsContractor) -> String {
    override fun invoke(contractor: CoordinatorAnalyticsContractor): String =
        contractor.contractorId
}
