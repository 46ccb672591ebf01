/*
 * Compares two ContractorCompany values by their lowercased legal names; arguments of any other
 * type throw ClassCastException.
 */
package com.norvitra.rmk.employee

import java.util.Comparator

class LegalNameOrderSecond<T>() : Comparator<T> {
    override fun compare(
        left: T,
        right: T
    ): Int {
        val leftName = (left as ContractorCompany).legalName.lowercase()
        val rightName = (right as ContractorCompany).legalName.lowercase()
        return compareValues(leftName, rightName)
    }
}
