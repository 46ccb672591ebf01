/*
 * Keeps one user's pending read markers as a single encoded string under a fixed key. load decodes
 * whatever is stored, and save encodes the map or removes the key. With no store, save does
 * nothing and load passes null to the decoder.
 */
package com.norvitra.rmk.employee

import com.norvitra.shared.messenger.decodeMatrixReadMarkerJournal
import com.norvitra.shared.messenger.encodeMatrixReadMarkerJournal

class EmployeeReadMarkerStore(
    private val store: KeyValueStore?,
    private val userId: String
) {
    fun load(): Map<String, String> {
        return decodeMatrixReadMarkerJournal(
            encoded = store?.getString(STORAGE_KEY),
            userId = userId
        )
    }

    fun save(markers: Map<String, String>) {
        val target = store ?: return
        // An empty map deletes the key instead of storing an encoded empty journal.
        if (markers.isEmpty()) {
            target.remove(STORAGE_KEY)
            return
        }
        target.putString(
            key = STORAGE_KEY,
            value = encodeMatrixReadMarkerJournal(
                userId = userId,
                markers = markers
            )
        )
    }

    private companion object {
        const val STORAGE_KEY = "matrix.pending_read_markers"
    }
}
