/*
 * Holds a property reference that reads a manager option's account ID.
 */
package com.norvitra.rmk.employee

private val contractorManagerAccountId = ContractorManagerOption::accountId
