/*
 * Effect cleanup that closes the save-request channel on disposal, so no further requests can be
 * sent.
 */
package com.norvitra.rmk.employee

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.channels.Channel

class SaveRequestsDisposable(
    private val saveRequests: Channel<*>
) : DisposableEffectResult {
    override fun dispose() {
        saveRequests.close()
    }
}
