package com.norvitra.rmk.employee

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

class EmployeeChatRepository {
    /**
     * One lookup per case runs concurrently in the caller's scope; awaitAll returns results in
     * input order.
     */
    private suspend fun CoroutineScope.loadClientCaseAvatars(
        clientCases: List<EmployeeClientCasePreview>
    ): List<EmployeeClientCasePreview> = clientCases.map { clientCase ->
        async { clientCase.withClientCaseAvatar() }
    }.awaitAll()

    // A blank or missing client id, or a failed lookup, leaves the case without an avatar.
    private suspend fun EmployeeClientCasePreview.withClientCaseAvatar(): EmployeeClientCasePreview = copy(
        avatarUrl = clientMatrixUserId
            ?.takeIf { it.isNotBlank() }
            ?.let { runCatching { media.avatarUrl(it) }.getOrNull() }
    )

    private suspend fun CoroutineScope.loadDirectoryAvatars(
        employees: List<EmployeeDirectoryEntry>,
        previousAvatars: Map<String, String>
    ): List<EmployeeDirectoryEntry> = employees.map { employee ->
        async {
            employee.withEmployeeAvatar(previousAvatars)
        }
    }.awaitAll()

    // Falls back to the previously known avatar when the lookup fails.
    private suspend fun EmployeeDirectoryEntry.withEmployeeAvatar(previousAvatars: Map<String, String>): EmployeeDirectoryEntry {
        // A failed lookup with no previous entry for this id leaves the avatar null.
        return copy(
            avatarUrl = runCatching { media.avatarUrl(matrixUserId) }
                .getOrElse { previousAvatars[matrixUserId] }
        )
    }

    // Newest previews first.
    private class RoomPreviewsByTimestampDescending<T> : Comparator<EmployeeRoomPreview> {
        /**
         * Arguments are swapped so that a later timestamp sorts first.
         */
        override fun compare(a: EmployeeRoomPreview, b: EmployeeRoomPreview): Int =
            compareValues(b.timestamp, a.timestamp)
    }

    /**
     * Ids absent from the map resolve to null rather than throwing.
     */
    private class EmployeeByMatrixUserId(private val receiver: Map<String, EmployeeDirectoryEntry>) : (String) -> EmployeeDirectoryEntry? {
        override fun invoke(matrixUserId: String): EmployeeDirectoryEntry? =
            receiver[matrixUserId]
    }
}
