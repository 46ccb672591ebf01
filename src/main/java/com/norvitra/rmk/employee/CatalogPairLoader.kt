/*
 * Fetches the catalog's sections and product types at the same time within the caller's coroutine
 * scope, and returns both lists together as one pair with sections first.
 */
package com.norvitra.rmk.employee

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Sections and product types are requested in parallel.
internal suspend fun CoroutineScope.loadCatalogPair(
    repository: CatalogRepository,
): Pair<List<CatalogSection>, List<CatalogProductType>> {
    val sections = async { sectionRequest(repository) }
    val types = async { typeRequest(repository) }
    // Both requests are already running, so awaiting sections first does not delay types; if
    // either throws, await rethrows it and no pair is returned.
    return Pair(sections.await(), types.await())
}

private suspend fun sectionRequest(repository: CatalogRepository): List<CatalogSection> = repository.loadSections()

private suspend fun typeRequest(repository: CatalogRepository): List<CatalogProductType> = repository.loadProductTypes()
