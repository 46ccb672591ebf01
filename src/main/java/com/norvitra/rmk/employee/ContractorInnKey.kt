/*
 * Holds a property reference that reads a contractor company's INN.
 */
package com.norvitra.rmk.employee

private val contractorInnKey = ContractorCompany::inn
