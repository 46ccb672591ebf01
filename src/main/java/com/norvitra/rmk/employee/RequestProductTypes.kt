package com.norvitra.rmk.employee

/**
 * Suspends while the repository loads product types and returns its list unchanged.
 */
internal suspend fun requestProductTypes(repository: CatalogRepository): List<CatalogProductType> = repository.loadProductTypes()
