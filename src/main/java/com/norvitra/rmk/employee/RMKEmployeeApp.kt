package com.norvitra.rmk.employee

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.norvitra.rmk.employee.analytics.ManagerFinancialRepository
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

/**
 * The app's root: the theme from ThemeStore, the login screen while there is no session, then the
 * session's UI.
 */
@Composable
fun RMKEmployeeApp() {
    val store = rememberPlatformStore()
    var palette by remember(store) { mutableStateOf(ThemeStore(store).load()) }
    val textColor = schemeTextColor(palette)
    val client = remember { createPlatformHttpClient() }
    DisposableEffect(client) { onDispose { client.close() } }
    val auth = remember(client) { CrmAuth(client) }
    var session by remember { mutableStateOf<EmployeeSession?>(null) }

    ConfigureSystemBars(palette.darkText)
    Box(Modifier.fillMaxSize().background(palette.background)) {
        val current = session
        if (current == null) {
            EmployeeLoginScreen(auth, palette, textColor, onLoggedIn = { session = it })
        } else {
            EmployeeSessionContent(
                session = current,
                store = store,
                palette = palette,
                textColor = textColor,
                onProfileLoaded = { profile -> session = session?.copy(profile = profile) },
                onPaletteChanged = {
                    palette = it
                    ThemeStore(store).save(it)
                },
                onLogout = { session = null },
            )
        }
    }
}

/**
 * Everything of one signed-in session: its repositories (closed when the session ends), the Matrix
 * sync, the directory and case refreshes, the profile check, and the root tabs behind the speech
 * gate.
 */
@Composable
private fun EmployeeSessionContent(
    session: EmployeeSession,
    store: KeyValueStore,
    palette: ThemePalette,
    textColor: Color,
    onProfileLoaded: (EmployeeProfile) -> Unit,
    onPaletteChanged: (ThemePalette) -> Unit,
    onLogout: () -> Unit,
) {
    val token = session.accessToken
    val chatRepository = remember(token) { EmployeeChatRepository(session, platformStore = store) }
    val contractorsRepository = remember(token) { ContractorsRepository(session) }
    val catalogRepository = remember(token) { CatalogRepository(session) }
    val tasksRepository = remember(token) { EmployeeTasksRepository(session) }
    val coordinatorAnalyticsRepository = remember(token) { CoordinatorAnalyticsRepository(session) }
    val financialRepository = remember(token) { ManagerFinancialRepository(session) }
    DisposableEffect(token) {
        EmployeeAppDisposable(chatRepository, contractorsRepository, catalogRepository, tasksRepository, coordinatorAnalyticsRepository, financialRepository)
    }
    val clientCases = remember(token) { mutableStateOf<List<EmployeeClientCasePreview>>(emptyList()) }
    LaunchedEffect(token) { chatRepository.sessionExpired.collect(EmployeeAppLogoutCollector(onLogout)) }
    LaunchedEffect(token) {
        runCatching {
            val directory = chatRepository.loadEmployeeDirectory()
            clientCases.value = chatRepository.loadClientCases()
            chatRepository.startRoomSync(directory, clientCases.value)
        }
    }
    LaunchedEffect(token) { chatRepository.directoryChanges.collect { refreshEmployeeDirectory(it, chatRepository) } }
    LaunchedEffect(token) { chatRepository.clientCaseChanges.collect { refreshClientCases(chatRepository, clientCases) } }
    val profileClient = remember(token) { createPlatformHttpClient() }
    DisposableEffect(token) { onDispose { profileClient.close() } }
    val profileApi = remember(token) { CrmEmployeeProfile(profileClient) }
    LaunchedEffect(token) {
        profileApi.load(session)
            .onSuccess(onProfileLoaded)
            .onFailure { if (it is EmployeeSessionRejectedException) onLogout() }
    }
    var settingsOpen by remember(token) { mutableStateOf(false) }
    var directoryOpen by remember(token) { mutableStateOf(false) }
    var groupsOpen by remember(token) { mutableStateOf(false) }
    var activeTab by rememberSaveable(token) { mutableStateOf(EmployeeRootTab.RmkCrm) }
    // The chat a case, colleague or group opens; SayChatOverlayHost shows it over the tabs.
    var chatTarget by remember(token) { mutableStateOf<EmployeeChatTarget?>(null) }
    val scope = rememberCoroutineScope()
    // A changed case replaces its row, and an open chat of that deal or request follows it.
    val onCaseChanged: (EmployeeClientCasePreview) -> Unit = { updated ->
        clientCases.value = clientCases.value.map { if (it.caseId == updated.caseId) updated else it }
        chatTarget = when (val target = chatTarget) {
            is EmployeeChatTarget.Deal -> updated.toDealPreview()?.takeIf { target.deal.caseId == it.caseId }?.let { EmployeeChatTarget.Deal(it) } ?: target
            is EmployeeChatTarget.ClientDeal -> updated.toDealPreview()?.takeIf { target.deal.caseId == it.caseId }?.let { EmployeeChatTarget.ClientDeal(it) } ?: target
            is EmployeeChatTarget.NewRequest -> updated.takeIf { target.request.caseId == it.caseId }?.let { EmployeeChatTarget.NewRequest(it) } ?: target
            else -> target
        }
    }
    SpeechApplicationGate(palette) {
        EmployeeRootTabsHost(
            activeTab = activeTab,
            palette = palette,
            organizerOwnerKey = session.profile.accountId,
            onTabSelected = { activeTab = it },
        ) {
            EmployeeCrmHome(
                session = session,
                repository = chatRepository,
                tasksRepository = tasksRepository,
                coordinatorAnalyticsRepository = coordinatorAnalyticsRepository,
                financialRepository = financialRepository,
                catalogRepository = catalogRepository,
                contractorsRepository = contractorsRepository,
                clientCases = clientCases,
                palette = palette,
                textColor = textColor,
                onOpenChat = { chatTarget = it },
                drawerButtons = {
                    IconButton(onClick = { directoryOpen = true }) { Icon(Icons.Default.People, "Сотрудники", tint = contrastingContentColor(palette.roomsHeader)) }
                    IconButton(onClick = { groupsOpen = true }) { Icon(Icons.Default.Forum, "Групповые чаты", tint = contrastingContentColor(palette.roomsHeader)) }
                },
                trailingButtons = {
                    IconButton(onClick = { settingsOpen = true }) { Icon(Icons.Default.Settings, "Настройки", tint = contrastingContentColor(palette.roomsHeader)) }
                },
            )
            if (directoryOpen) {
                EmployeeDirectoryDrawer(
                    session = session,
                    repository = chatRepository,
                    palette = palette,
                    textColor = textColor,
                    onOpenChat = {
                        directoryOpen = false
                        chatTarget = it
                    },
                    onClose = { directoryOpen = false },
                )
            }
            if (groupsOpen) {
                EmployeeGroupsDrawer(
                    session = session,
                    repository = chatRepository,
                    palette = palette,
                    textColor = textColor,
                    onOpenChat = {
                        groupsOpen = false
                        chatTarget = it
                    },
                    onClose = { groupsOpen = false },
                )
            }
            if (settingsOpen) {
                EmployeeSettingsDrawer(
                    session = session,
                    repository = chatRepository,
                    profileApi = profileApi,
                    palette = palette,
                    textColor = textColor,
                    onProfileChanged = onProfileLoaded,
                    onPaletteChanged = onPaletteChanged,
                    onLogout = onLogout,
                    onClose = { settingsOpen = false },
                )
            }
            SayChatOverlayHost(
                target = chatTarget,
                session = session,
                repository = chatRepository,
                palette = palette,
                textColor = textColor,
                onOpenChat = { chatTarget = it },
                onDealUpdated = onCaseChanged,
                onClientCaseConverted = { converted ->
                    onCaseChanged(converted)
                    converted.toDealPreview()?.let { chatTarget = EmployeeChatTarget.Deal(it) }
                },
                onClientCaseAssigned = {
                    scope.launch {
                        refreshClientCases(chatRepository, clientCases)
                        val request = (chatTarget as? EmployeeChatTarget.NewRequest)?.request
                        clientCases.value.firstOrNull { it.caseId == request?.caseId }?.let(onCaseChanged)
                    }
                },
                onClientCaseArchived = {
                    chatTarget = null
                    scope.launch { refreshClientCases(chatRepository, clientCases) }
                },
                onDismiss = { chatTarget = null },
            )
        }
    }
}
