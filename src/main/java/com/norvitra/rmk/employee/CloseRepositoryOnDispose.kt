/*
 * Closes the repository when the owning Compose disposable effect is disposed.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.DisposableEffectResult

private class CloseRepositoryOnDispose(
    private val repository: CatalogRepository,
) : DisposableEffectResult {
    override fun dispose() {
        repository.close()
    }
}
