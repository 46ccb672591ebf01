/*
 * Saves the selected draft into the current envelope while holding the mutex, so it never overlaps
 * other saves sharing that lock. Any failure is caught and dropped, and nothing is returned.
 */
package com.norvitra.rmk.employee

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class SaveDraftWithMutex(
    private val saveMutex: Mutex,
    private val repository: EmployeeChatRepository,
    private val caseId: String,
    private val current: ContractDraftEnvelope,
    private val selectedDraft: ContractDraft
) {
    suspend operator fun invoke() {
        runCatching {
            saveMutex.withLock {
                repository.saveContractDraft(
                    caseId,
                    current.copy(draft = selectedDraft).request()
                )
            }
        }
    }
}
