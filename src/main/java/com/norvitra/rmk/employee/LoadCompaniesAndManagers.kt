package com.norvitra.rmk.employee

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Loads companies and, when managers may be assigned, managers concurrently.
// Then it fetches one avatarMxc per manager and per company contact in parallel.
// A failed avatar lookup leaves avatarMxc null.
internal suspend fun CoroutineScope.loadCompaniesAndManagers(
    canAssignManager: Boolean,
    repository: ContractorsRepository,
    chatRepository: EmployeeChatRepository?,
): Pair<List<ContractorCompany>, List<ContractorManagerOption>> {
    // Both loads start before either is awaited, so companies and managers are fetched
    // concurrently.
    val companiesDeferred = async { loadCompanies(repository) }
    val managersDeferred = if (canAssignManager) {
        async { repository.loadManagers() }
    } else {
        null
    }

    // When managers cannot be assigned, none are loaded and this list is empty.
    val managers = managersDeferred?.await().orEmpty()
    // A null chatRepository leaves every avatarMxc null; awaitAll keeps the original order.
    val managersWithAvatars = managers.map { manager ->
        async { manager.copy(avatarMxc = chatRepository?.runCatching { employeeAvatarUrl(manager.matrixUserId) }?.getOrNull()) }
    }.awaitAll()

    val companies = companiesDeferred.await()
    val companiesWithAvatars = companies.map { company ->
        async {
            // Companies without a contact are returned unchanged, with no avatar lookup.
            val contact = company.contact ?: return@async company
            company.copy(contact = contact.copy(avatarMxc = chatRepository?.runCatching { employeeAvatarUrl(contact.matrixUserId) }?.getOrNull()))
        }
    }.awaitAll()
    return companiesWithAvatars to managersWithAvatars
}
