/*
 * Suspends to fetch the contractor company list directly from the repository.
 */
package com.norvitra.rmk.employee

internal suspend fun loadCompanies(
    repository: ContractorsRepository,
): List<ContractorCompany> = repository.load()
