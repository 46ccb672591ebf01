package com.norvitra.rmk.employee

/**
 * Suspends while the repository loads catalog sections and returns them unchanged.
 */
internal suspend fun requestSections(repository: CatalogRepository): List<CatalogSection> = repository.loadSections()
