/*
 * Keeps the app's screen state in one StateFlow, seeded from values saved in SecureStorage, and
 * sends one-off UiEvents through a buffered SharedFlow. On creation it restores the saved session
 * and then starts the SCADA polling loop. Coming back to the foreground refreshes everything, but
 * only for a signed-in session that is not in demo mode.
 */
package vn.brareto.algaesmart.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import vn.brareto.algaesmart.data.AlgaeSmartApi
import vn.brareto.algaesmart.data.ApiException
import vn.brareto.algaesmart.data.AuthUser
import vn.brareto.algaesmart.data.DemoDataProvider
import vn.brareto.algaesmart.data.ExportFilterParams
import vn.brareto.algaesmart.data.ExportPreviewResponse
import vn.brareto.algaesmart.data.FieldLog
import vn.brareto.algaesmart.data.FontScalePreset
import vn.brareto.algaesmart.data.GenealogyRegistryResponse
import vn.brareto.algaesmart.data.MesDomainRules
import vn.brareto.algaesmart.data.OfflineQueueEntry
import vn.brareto.algaesmart.data.OfflineSnapshotCache
import vn.brareto.algaesmart.data.ScadaUnit
import vn.brareto.algaesmart.data.SecureStorage
import vn.brareto.algaesmart.data.SopDashboard
import vn.brareto.algaesmart.data.StepUnitItem
import vn.brareto.algaesmart.data.ThemeMode
import vn.brareto.algaesmart.data.TwinStateSnapshot
import vn.brareto.algaesmart.data.WorkflowStep
import vn.brareto.algaesmart.data.downloadExportFile

class AlgaeSmartViewModel(application: Application) : AndroidViewModel(application) {

    internal val storage = SecureStorage(application)
    /**
     * The API client is given the same SecureStorage instance that the view model uses for the
     * offline queue.
     * Shared by every live-mode path in this class.
     */
    internal val api = AlgaeSmartApi(application, storage)

    // ── UI State ──────────────────────────────────────────────────────────────
    /**
     * Read synchronously at construction, so the saved theme, font, server and session are already
     * in place when the first observer collects.
     * Single source of UI state; every change below goes through update, so each copy is applied
     * against the latest value.
     * Every branch below changes this through update with copy, so each change applies to the
     * latest value rather than to the earlier snapshot st.
     * Every method writes this flow through update, which applies each change as an atomic copy of
     * the whole state.
     * Each write goes through update, which reapplies the copy if another coroutine changed the
     * state at the same moment, so parallel results don't overwrite each other.
     */
    internal val _uiState = MutableStateFlow(
        AlgaeSmartUiState(
            serverUrl            = storage.serverUrl,
            lastEmail            = storage.lastEmail,
            themeMode            = storage.themeMode,
            fontPreset           = storage.fontPreset
        )
    )
    /**
     * Holds the pending debounced refresh so the next filter edit can cancel it.
     */
    private var exportPreviewJob: Job? = null

    /**
     * Holds the pending delayed search so that a newer filter change can cancel it.
     */
    private var genealogySearchJob: Job? = null

    /**
     * Keeps the latest refresh so that a new refreshAll cancels it, and a stale run cannot
     * overwrite the loading and online flags.
     */
    private var refreshJob: Job? = null

    val uiState: StateFlow<AlgaeSmartUiState> = _uiState.asStateFlow()

    /**
     * Up to eight events can wait here for a slow collector without suspending the sender; with no
     * replay, events sent while nothing is collecting are dropped.
     * With no replay, events sent while nothing collects are dropped. Once 8 undelivered events
     * are buffered, tryEmit returns false and the event is lost.
     */
    private val _events = MutableSharedFlow<UiEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<UiEvent> = _events.asSharedFlow()

    private val timeFmt   = DateTimeFormatter.ofPattern("HH:mm:ss")
    /**
     * Local time to whole seconds, with no zone offset.
     */
    private val isoFmt    = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
    /**
     * Read on every loop tick; when false the loop keeps running but skips the fetch.
     */
    private var isForeground = true

    private fun nowTimeStr() = LocalDateTime.now().format(timeFmt)
    private fun nowIsoStr()  = LocalDateTime.now().format(isoFmt)

    /**
     * Going to the background only records the flag; nothing is refreshed then.
     */
    fun setAppForeground(foreground: Boolean) {
        isForeground = foreground
        if (foreground && _uiState.value.isAuthenticated && !_uiState.value.isDemoMode) refreshAll()
    }

    /**
     * Property initializers above run first, so storage and api already exist here.
     */
    init {
        restoreSession()
        startScadaPollingLoop()
    }


    /*
     * Restores a saved session at startup: the token, user, pending QR queue and local snapshot are
     * read off the main thread, cached data belonging to the saved user is shown, and the server is
     * then asked whether the token is still valid. An invalid token or a 401 clears the session, a
     * valid one refreshes everything, and any other failure keeps the cached data offline.
     */
    // Restores the stored session, shows the cached data that belongs to its user,
    // then checks the token against the server.
    private fun restoreSession() {
        viewModelScope.launch {
            // Storage is read on the IO dispatcher; the coroutine then resumes on the
            // viewModelScope dispatcher, where the state updates run.
            val bundle = withContext(Dispatchers.IO) { restoreSessionBundle() }
            val (token, user, queue, localSnapshot) = bundle

            // A null, empty or whitespace-only token means there is no session, so the server is
            // never called.
            if (token.isNullOrBlank()) {
                _uiState.update {
                    it.copy(
                        isAuthenticated = false,
                        isCheckingSession = false,
                    )
                }
                return@launch
            }

            // Entries without an owner are kept; otherwise only those of the saved user.
            val ownerEmail = user?.email.orEmpty()
            val scopedQueue = queue.filter { it.ownerEmail.isBlank() || it.ownerEmail.equals(ownerEmail, true) }
            // The snapshot is all or nothing: any other owner discards it entirely.
            val scopedSnapshot = localSnapshot?.takeIf { it.ownerEmail.isBlank() || it.ownerEmail.equals(ownerEmail, true) }

            // isUsingCachedSnapshot is true only when a matching snapshot exists; otherwise every cached
            // field keeps its current state value.
            _uiState.update {
                it.copy(
                    isAuthenticated = true,
                    isCheckingSession = false,
                    user = user,
                    dashboard = scopedSnapshot?.dashboard ?: it.dashboard,
                    twinState = scopedSnapshot?.twinState ?: it.twinState,
                    genealogy = scopedSnapshot?.genealogy ?: it.genealogy,
                    inventory = scopedSnapshot?.inventory ?: it.inventory,
                    cipLogs = scopedSnapshot?.cipLogs ?: it.cipLogs,
                    offlineQueue = scopedQueue,
                    isUsingCachedSnapshot = scopedSnapshot != null,
                    lastUpdatedLabel = scopedSnapshot?.savedAt ?: it.lastUpdatedLabel,
                    selectedStepId = scopedSnapshot?.let { snap -> pickDefaultStepId(snap.dashboard.workflowSteps) } ?: it.selectedStepId,
                )
            }

            runCatching { api.checkMe() }
                .onSuccess { authResponse ->
                    if (!authResponse.authenticated || authResponse.user == null) {
                        withContext(Dispatchers.IO) { clearSessionAfterRestore() }
                        _uiState.update {
                            it.copy(
                                isAuthenticated = false,
                                user = null,
                            )
                        }
                    } else {
                        withContext(Dispatchers.IO) { saveRestoredSession(token, authResponse) }
                        _uiState.update { it.copy(user = authResponse.user, isOnline = true) }
                        refreshAll()
                    }
                }
                .onFailure { error ->
                    when {
                        // Only a 401 ends the session; other status codes and network errors keep
                        // the user and the cached data.
                        error is ApiException && error.statusCode == 401 -> {
                            withContext(Dispatchers.IO) { clearSessionAfterRestoreFailure() }
                            _uiState.update {
                                it.copy(
                                    isAuthenticated = false,
                                    user = null,
                                )
                            }
                        }
                        else -> {
                            _uiState.update { it.copy(isOnline = false) }
                            // Runs after isOnline is set to false, so it sees the offline state.
                            handlePendingQrIfAny()
                        }
                    }
                }
        }
    }

    /*
     * Polls a backend every 12 seconds and folds the result into a shared UI state flow, but only
     * while the app is in the foreground, signed in and not in demo mode. A success marks the app
     * online, refreshes the selected unit and, after a reconnect, drains the offline queue. A 401 goes
     * to the error handler, and any other failure only marks the app offline.
     */
    // Background loop that polls the SCADA twin state while the app is in the foreground
    // and applies the result to the UI state.
    private fun startScadaPollingLoop() {
        viewModelScope.launch {
            while (isActive) {
                // The delay comes before the checks, so the first fetch happens 12 seconds after
                // the loop starts.
                delay(12000) // Poll mỗi 12 giây

                val st = _uiState.value
                if (isForeground && st.isAuthenticated && !st.isDemoMode) {
                    val result = runCatching {
                        api.fetchTwinState()
                    }

                    if (result.isSuccess) {
                        val state = result.getOrThrow()
                        // Taken from the snapshot before the fetch, so the queue is flushed only
                        // on the tick that goes from offline to online.
                        val wasOffline = !st.isOnline
                        
                        // Updating from curr keeps changes made during the fetch; the selected
                        // unit is swapped for the fresh entry with the same id, or kept if absent.
                        _uiState.update { curr ->
                            curr.copy(
                                twinState = state,
                                isOnline = true,
                                isUsingCachedSnapshot = false,
                                lastUpdatedLabel = nowTimeStr(),
                                selectedScadaUnit = curr.selectedScadaUnit?.let { state.units[it.id] ?: it }
                            )
                        }
                        
                        // Xả hàng đợi offline nếu có mạng trở lại
                        if (wasOffline && _uiState.value.offlineQueue.isNotEmpty()) {
                            syncOfflineQueueNow()
                        }
                    }

                    result.onFailure { err ->
                        if (err is ApiException && err.statusCode == 401) {
                            // A 401 leaves isOnline as it was.
                            handleApiError(err, false)
                        } else {
                            // Nếu mất kết nối thì chỉ đánh dấu offline, không reset trạng thái xác thực
                            _uiState.update { it.copy(isOnline = false) }
                        }
                    }
                }
            }
        }
    }

    /*
     * Holds the app's screen state in one StateFlow and runs the session lifecycle: sign-in against
     * the server, a demo mode filled from fixed datasets, and sign-out. Every action writes through
     * _uiState.update with a copy of the current AlgaeSmartUiState, so fields not named in a copy keep
     * their values. login checks its input before launching anything, then alternates IO work and
     * state updates, and marks the user logged in only after the session is saved. Demo exit and
     * logout both reset the data fields to empty defaults, and logout also signs out on the server and
     * clears cached exports first.
     */
    // ──────────────────────────────────────────────────────────────────
    //  AUTHENTICATION & DEMO MODE ACTIONS
    // ──────────────────────────────────────────────────────────────────

    fun login(email: String, password: String, serverUrl: String) {
        // Trims spaces and trailing slashes, so an input like "  base//  " becomes "base"; a blank
        // input falls back to the built-in default address.
        val cleanUrl = serverUrl.trim().trimEnd('/').ifBlank {
            "https://portal.meshub.example"
        }
        // The address is checked before the credentials, so a bad address is reported even when
        // the fields are empty; either failure sets loginError and returns without launching a
        // coroutine, leaving isLoggingIn unchanged.
        val urlCheck = MesDomainRules.validateServerUrl(cleanUrl)
        if (!urlCheck.valid) {
            _uiState.update { it.copy(loginError = urlCheck.errorMessage) }
            return
        }
        if (email.isBlank() || password.isBlank()) {
            _uiState.update { it.copy(loginError = "Vui lòng nhập Email / Tên đăng nhập và Mật khẩu MesHub.example.") }
            return
        }

        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // The server address is applied before api.login is called below.
                loginSetServerUrl(cleanUrl)
            }
            _uiState.update { it.copy(isLoggingIn = true, loginError = null, serverUrl = cleanUrl) }

            // runCatching turns a thrown error from the call into the onFailure branch instead of
            // ending the coroutine with an exception.
            val loginResult = runCatching { api.login(email, password) }
            loginResult.onSuccess { resp ->
                if (resp.ok && resp.user != null && !resp.token.isBlank()) {
                    // Save the session on the device.
                    val ok = withContext(Dispatchers.IO) {
                        // A response counts as success only with ok true, a non-null user and a
                        // non-blank token; the Boolean from saveLoginSession then decides whether login
                        // completes.
                        saveLoginSession(resp, resp.user)
                    }
                    // Queued items with a blank owner, or an owner matching this user's email
                    // case-insensitively, are kept; other users' items are dropped.
                    if (ok) {
                        // Load initial offline queue for this user
                        val existingQueue = withContext(Dispatchers.IO) { loginLoadQueue() }
                            .filter { it.ownerEmail.isBlank() || it.ownerEmail.equals(resp.user.email, ignoreCase = true) }
                        // lastEmail prefers the email returned by the server and falls back to
                        // the typed one when that is blank.
                        _uiState.update { s ->
                            s.copy(
                                isAuthenticated = true,
                                isDemoMode = false,
                                isLoggingIn = false,
                                user = resp.user,
                                lastEmail = resp.user.email.ifBlank { email },
                                loginError = null,
                                offlineQueue = existingQueue
                            )
                        }
                        // Refresh all data right after login
                        refreshAll()
                        // The greeting uses displayName, or fullName when displayName is blank.
                        emitMsg("Đăng nhập MesHub.example thành công — Xin chào ${resp.user.displayName.ifBlank { resp.user.fullName }}")
                    } else {
                        // The session could not be saved, so the user stays logged out and only
                        // the loading flag is cleared.
                        _uiState.update { it.copy(isLoggingIn = false, loginError = "Lỗi mã hóa phiên đăng nhập trên thiết bị.") }
                    }
                } else {
                    // Shows the server's error text, or a generic failure message when it is
                    // blank.
                    _uiState.update { it.copy(isLoggingIn = false, loginError = resp.error.ifBlank { "Đăng nhập thất bại." }) }
                }
            }.onFailure { err ->
                _uiState.update {
                    // Uses the exception's message, or a fallback connection message when it is
                    // null.
                    it.copy(
                        isLoggingIn = false,
                        loginError = err.message ?: "Không thể kết nối máy chủ MesHub.example."
                    )
                }
            }
        }
    }

    fun clearLoginError() {
        _uiState.update { it.copy(loginError = null) }
    }

    /**
     * Enters Demo (Preview) mode and fills all tabs with demo datasets.
     */
    fun enterDemoMode() {
        val demoDash = DemoDataProvider.demoDashboard
        // The default selected step is chosen from the demo workflow steps before state is
        // written, so it is set in the same update.
        val defaultStepId = pickDefaultStepId(demoDash.workflowSteps)
        // Demo mode fills every data field in one update instead of fetching, and starts with an
        // empty offline queue.
        _uiState.update {
            it.copy(
                isAuthenticated = true,
                isDemoMode = true,
                isRefreshing = false,
                loginError = null,
                user = DemoDataProvider.demoUser,
                lastUpdatedLabel = nowTimeStr(),
                dashboard = demoDash,
                twinState = DemoDataProvider.demoTwinState,
                genealogy = DemoDataProvider.demoGenealogy,
                inventory = DemoDataProvider.demoInventory,
                cipLogs = DemoDataProvider.demoCipLogs,
                offlineQueue = emptyList(),
                selectedStepId = defaultStepId
            )
        }
        // Handle any pending QR code
        handlePendingQrIfAny()
        // The message is emitted after any pending QR code has been handled.
        emitMsg("Đang chạy Chế độ Xem trước (Demo) — Dữ liệu thực tế chuẩn trại Lakeside × Harborline")
    }

    /**
     * Resets to logged-out defaults without a server call or disk cleanup.
     */
    fun exitDemoMode() {
        _uiState.update {
            it.copy(
                isAuthenticated = false,
                isDemoMode = false,
                user = null,
                activeTab = MainTab.PROCESS,
                lastUpdatedLabel = "",
                dashboard = SopDashboard(),
                twinState = TwinStateSnapshot(),
                genealogy = GenealogyRegistryResponse(),
                inventory = emptyList(),
                cipLogs = emptyList(),
                offlineQueue = emptyList(),
                pendingQrUnitId = null,
                showQrScanner = false,
            )
        }
    }

    fun logout() {
        // Demo sessions made no api calls, so they end through exitDemoMode without calling
        // api.logout.
        if (_uiState.value.isDemoMode) {
            exitDemoMode()
            return
        }
        // The steps run in order: server sign-out, cache clearing on IO, then the state reset, so
        // the UI stays logged in until both earlier steps finish.
        viewModelScope.launch {
            // Sign out on the server
            api.logout()
            // Clear exported user-data files and scanner caches from disk
            withContext(Dispatchers.IO) {
                logoutClearSession()
                File(getApplication<Application>().cacheDir, "exports").deleteRecursively()
            }
            // Same reset as exitDemoMode.
            _uiState.update {
                it.copy(
                    isAuthenticated = false,
                    isDemoMode = false,
                    user = null,
                    activeTab = MainTab.PROCESS,
                    lastUpdatedLabel = "",
                    dashboard = SopDashboard(),
                    twinState = TwinStateSnapshot(),
                    genealogy = GenealogyRegistryResponse(),
                    inventory = emptyList(),
                    cipLogs = emptyList(),
                    offlineQueue = emptyList(),
                    pendingQrUnitId = null,
                    showQrScanner = false,
                )
            }
            emitMsg("Đã đăng xuất an toàn & xóa bộ nhớ đệm xuất tệp.")
        }
    }

    /*
     * Holds the screen's whole UI state in one MutableStateFlow, seeded from the session that
     * SecureStorage reads at construction, and changes it only through copy-based updates. Theme and
     * font setters write to storage first and then mirror the value into state. Changing the server
     * URL saves it off the main thread and signs out a live, non-demo session when the host differs.
     * refreshAll cancels any earlier refresh, runs every request, and saves the session only when at
     * least one request succeeded.
     */
    fun setThemeMode(mode: ThemeMode) {
        storage.setThemeMode(mode)
        _uiState.update { it.copy(themeMode = mode) }
    }

    fun toggleQuickTheme() {
        // Any mode other than OUTDOOR_LIGHT, including SCADA_DARK, switches to OUTDOOR_LIGHT.
        val next = if (_uiState.value.themeMode == ThemeMode.OUTDOOR_LIGHT) ThemeMode.SCADA_DARK else ThemeMode.OUTDOOR_LIGHT
        setThemeMode(next)
    }

    fun setFontPreset(preset: FontScalePreset) {
        storage.setFontPreset(preset)
        _uiState.update { it.copy(fontPreset = preset) }
    }

    fun updateServerUrl(url: String) {
        val clean = url.trim().trimEnd('/').ifBlank { "https://server.example" }
        val validation = MesDomainRules.validateServerUrl(clean)
        if (!validation.valid) {
            emitMsg(validation.errorMessage ?: "Địa chỉ máy chủ không hợp lệ.", isError = true)
            return
        }

        val old = _uiState.value.serverUrl
        val changed = !clean.equals(old, ignoreCase = true)

        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                setServerUrlStored(clean)
            }
            _uiState.update { it.copy(serverUrl = clean) }

            // A live session must not carry over to a different server
            if (changed && _uiState.value.isAuthenticated && !_uiState.value.isDemoMode) {
                withContext(Dispatchers.IO) {
                    clearSessionAfterUrlUpdate()
                }
                _uiState.update { it.copy(isAuthenticated = false) }
                emitMsg("Đã đổi máy chủ sang $clean — Vui lòng đăng nhập lại để đảm bảo bảo mật.", isError = false)
            } else {
                emitMsg("Đã lưu địa chỉ máy chủ: $clean", isError = false)
            }
        }
    }

    fun selectTab(tab: MainTab) {
        _uiState.update { it.copy(activeTab = tab) }
        // Genealogy loads only when the tab opens with no lots, so returning to a filled tab does
        // not fetch again.
        if (tab == MainTab.GENEALOGY && _uiState.value.genealogy.lots.isEmpty()) {
            refreshGenealogy()
        }
    }

    fun refreshAll() {
        val state = _uiState.value
        if (!state.isAuthenticated) return

        // Demo mode sends no requests and only moves the timestamp forward.
        if (state.isDemoMode) {
            _uiState.update { it.copy(lastUpdatedLabel = nowTimeStr()) }
            return
        }

        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            _uiState.update { it.copy(isRefreshing = true) }

            var anySuccess = false
            var firstError: Throwable? = null

            // coroutineScope suspends until every child started inside it has finished, so
            // anySuccess and firstError are final before they are read.
            coroutineScope {
                refreshAllFetch(
                    markSuccess = { anySuccess = true },
                    onError = { err -> if (firstError == null) firstError = err }
                )
            }

            // An error is shown only when every request failed, and only the first error reported
            // is kept; partial failures stay silent.
            if (!anySuccess) {
                firstError?.let { handleApiError(it, silent = false) }
            }

            val label = nowTimeStr()
            _uiState.update {
                it.copy(
                    isRefreshing = false,
                    isOnline = anySuccess,
                    lastUpdatedLabel = if (anySuccess) label else it.lastUpdatedLabel
                )
            }

            if (anySuccess) {
                // The snapshot is taken after the final update, so the saved session includes the
                // new flags.
                val currentState = _uiState.value
                withContext(Dispatchers.IO) {
                    saveSnapshot(currentState, label)
                }
                handlePendingQrIfAny()
            }
        }
    }

    /**
     * Order of choice: the first step with overdue tasks, then the first DAILY_MONITOR step, then
     * the first step; an empty list gives "". Example: with A (DAILY_MONITOR, 0 overdue) and B (2
     * overdue), the result is B.
     */
    internal fun pickDefaultStepId(steps: List<WorkflowStep>): String {
        if (steps.isEmpty()) return ""
        return steps.firstOrNull { it.stats.overdueTasks > 0 }?.stepId
            ?: steps.firstOrNull { it.category == "DAILY_MONITOR" }?.stepId
            ?: steps.first().stepId
    }

    fun selectStep(stepId: String) {
        _uiState.update { it.copy(selectedStepId = stepId) }
    }

    fun openStepEntry(
        step: WorkflowStep,
        unitItem: StepUnitItem? = null,
        preselectedAction: String? = null,
        preselectedUnitId: String? = null,
        taskId: Int? = null
    ) {
        _uiState.update {
            it.copy(
                stepEntryRequest = StepEntryRequest(
                    step = step,
                    unitItem = unitItem,
                    preselectedAction = preselectedAction,
                    preselectedUnitId = preselectedUnitId ?: unitItem?.unitId,
                    taskId = taskId
                )
            )
        }
    }

    fun dismissStepEntry() {
        _uiState.update { it.copy(stepEntryRequest = null) }
    }

    fun setShowQuickDaily(show: Boolean) {
        _uiState.update { it.copy(showQuickDailySheet = show) }
    }

    /*
     * Holds the screen's UI state in a StateFlow and turns a submitted step payload into a local demo
     * log entry, a server call, or an offline-queue entry. submitStepAction takes one snapshot of the
     * state, stamps the payload with a time, then branches on demo mode. The server path runs in
     * viewModelScope and writes loading and online flags back into the same flow. Success calls
     * refreshAll, a network failure hands an entry to enqueueOffline, and every outcome reaches the
     * user through emitMsg.
     */
    // Stamps a step payload with its time, records it locally in demo mode, and otherwise
    // sends the step to the server, falling back to the offline queue on network errors.
    fun submitStepAction(payload: JsonObject, unitLabel: String, actionLabel: String) {
        // st is read once before any update; it supplies demo mode, the existing logs and the
        // user, and does not follow changes made later in the coroutine.
        val st = _uiState.value
        val nowIso = nowIsoStr()
        // All payload keys are copied and logged_at is added only when missing, so a caller's time
        // is kept; nowIso also becomes createdAt and the queue timestamp.
        val payloadWithTime = buildJsonObject {
            for ((key, value) in payload) {
                put(key, value)
            }
            if (!payload.containsKey("logged_at")) {
                put("logged_at", JsonPrimitive(nowIso))
            }
        }

        if (st.isDemoMode) {
            // A missing or blank unit_id falls back to Raceway_1 here, whereas the network-error
            // path falls back to unitLabel.
            val mockUnitId = payload["unit_id"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() } ?: "Raceway_1"
            // Values that are missing or not numeric become null through doubleOrNull.
            val mockOd = payload["od_680"]?.jsonPrimitive?.doubleOrNull
            val mockPh = payload["hand_ph"]?.jsonPrimitive?.doubleOrNull
            val mockNotes = payload["notes"]?.jsonPrimitive?.contentOrNull ?: ""
            
            // The id is one above the largest existing log id, or 11 when there are no logs; ids 3
            // and 7 give 8.
            val mockNewLog = FieldLog(
                id = (st.dashboard.fieldLogs.maxOfOrNull { it.id } ?: 10) + 1,
                unitId = mockUnitId,
                stepCode = payload["step_code"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() } ?: "MES",
                lotCode = payload["lot_code"]?.jsonPrimitive?.contentOrNull ?: "",
                sourceLotCode = payload["source_lot_code"]?.jsonPrimitive?.contentOrNull ?: "",
                logKind = payload["action"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() } ?: "DAILY_CHECK",
                title = "$actionLabel — ${MesDomainRules.friendlyStationName(mockUnitId)}",
                od680 = mockOd,
                handPh = mockPh,
                operatorName = st.user?.displayName ?: "Demo Operator",
                notes = mockNotes.ifBlank { "Ghi nhận trên Chế độ Xem trước (Demo)" },
                loggedAt = nowIso
            )

            // Prepends the new log, raises doneToday by one and clears stepEntryRequest in one update;
            // return then skips the server entirely.
            _uiState.update {
                it.copy(
                    dashboard = it.dashboard.copy(
                        fieldLogs = listOf(mockNewLog) + it.dashboard.fieldLogs,
                        summary = it.dashboard.summary.copy(doneToday = it.dashboard.summary.doneToday + 1)
                    ),
                    stepEntryRequest = null
                )
            }
            emitMsg("✓ [Demo] Đã lưu $actionLabel cho ${MesDomainRules.friendlyStationName(mockUnitId)}")
            return
        }

        viewModelScope.launch {
            // Set before the call; both the success and failure handlers reset it to false.
            _uiState.update { it.copy(isSubmitting = true) }
            val result = runCatching {
                api.submitStepAction(payloadWithTime)
            }
            result.onSuccess { res ->
                _uiState.update { it.copy(isSubmitting = false, isOnline = true) }
                // Any reply marks the app online even when res.ok is false; a refusal shows
                // res.error as an error and skips refreshAll.
                if (res.ok) {
                    _uiState.update {
                        it.copy(
                            stepEntryRequest = null
                        )
                    }
                    // Only the first triggered alert is added to the message.
                    val alertsStr = if (res.alertsTriggered.isNotEmpty()) {
                        " (${res.alertsTriggered.first()})"
                    } else ""
                    emitMsg("✓ ${res.message.ifBlank { "Đã lưu thành công!" }}$alertsStr")
                    refreshAll()
                } else {
                    emitMsg(res.error.ifBlank { "Máy chủ từ chối thao tác này." }, true)
                }
            }.onFailure { err ->
                _uiState.update { it.copy(isSubmitting = false) }
                // A 401 is tested before network errors, so it is handed to handleApiError and
                // never queued.
                if (err is ApiException && err.statusCode == 401) {
                    handleApiError(err, false)
                } else if (err is ApiException && err.isNetworkError) {
                    val action = payload["action"]?.jsonPrimitive?.contentOrNull ?: "DAILY_LOG"
                    val unit = payload["unit_id"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() } ?: unitLabel
                    // A unit starting with TR_80L_ or a payload holding task_id counts as culture
                    // work; DAILY_LOG on Raceway_2 is queued as log, while DAILY_LOG on TR_80L_3
                    // is queued as step_action.
                    val isCulture = unit.startsWith("TR_80L_") || payload.containsKey("task_id")
                    val type = if (action == "DAILY_LOG" && !isCulture) "log" else "step_action"
                    // The queued payload is the time-stamped copy as JSON, so a later sync keeps
                    // the original logged_at.
                    val entry = OfflineQueueEntry(
                        id = UUID.randomUUID().toString(),
                        kind = type,
                        unitId = unit,
                        title = "$actionLabel · ${MesDomainRules.friendlyStationName(unit)}",
                        createdAt = nowIso,
                        payloadJson = payloadWithTime.toString(),
                        ownerEmail = st.user?.email ?: ""
                    )
                    enqueueOffline(entry)
                    _uiState.update { it.copy(isOnline = false, stepEntryRequest = null) }
                    emitMsg("📡 Mất mạng — Đã lưu vào Hàng đợi Ngoại tuyến (${entry.title}). Sẽ tự đồng bộ khi có sóng!")
                } else {
                    // Any other failure shows its message, or a fixed fallback, as an error.
                    emitMsg(err.message ?: "Lưu thao tác thất bại.", true)
                }
            }
        }
    }

    /*
     * Holds the screen's state in one MutableStateFlow and sends a batch of quick daily entries down
     * one of three paths. Every entry is first stamped with a single shared timestamp. In demo mode
     * the entries become local FieldLog rows. Otherwise they are posted through the API, and if the
     * network is unreachable each entry is added to the offline queue in state and, outside demo mode,
     * written through SecureStorage on the IO dispatcher.
     */
    /**
     * Saves a batch of quick daily entries: in demo mode they are added locally, otherwise they are
     * sent to the server and queued offline when the network is unreachable.
     */
    fun submitQuickDailyBatch(entries: List<JsonObject>) {
        // An empty batch stops here, with no change to state and no network call.
        if (entries.isEmpty()) {
            emitMsg("Chưa nhập OD680 hoặc pH cho bể nào.", isError = true)
            return
        }

        val state = _uiState.value
        // The timestamp is computed once, so every entry in the batch, and every queue record made
        // from it, carries the same logged_at.
        val nowIsoStr = nowIsoStr()

        // Inject local timestamps into the batch array elements
        val stampedEntries = entries.map { entry ->
            buildJsonObject {
                // The keys are copied first and logged_at is put last, so any logged_at already in
                // an entry is replaced.
                entry.forEach { (k, v) -> put(k, v) }
                put("logged_at", JsonPrimitive(nowIsoStr))
            }
        }

        if (state.isDemoMode) {
            val newLogs = stampedEntries.mapIndexed { idx, entry ->
                val targetUnitId = entry["unit_id"]?.jsonPrimitive?.contentOrNull ?: ""
                // A unit id with the TR_80L_ prefix, such as TR_80L_01, gets LIPID_CHECK. Any
                // other id, including the empty string used when unit_id is missing, gets
                // DAILY_CHECK.
                val inferredLogKind = if (targetUnitId.startsWith("TR_80L_")) "LIPID_CHECK" else "DAILY_CHECK"
                // Ids count up from 100 plus the current number of logs. With 5 existing logs and
                // 3 entries, the ids are 105, 106 and 107.
                FieldLog(
                    id = 100 + idx + state.dashboard.fieldLogs.size,
                    unitId = targetUnitId,
                    stepCode = "B6",
                    logKind = inferredLogKind,
                    title = "Nhập nhanh hằng ngày — ${MesDomainRules.friendlyStationName(targetUnitId)}",
                    od680 = entry["od_680"]?.jsonPrimitive?.doubleOrNull,
                    handPh = entry["hand_ph"]?.jsonPrimitive?.doubleOrNull,
                    operatorName = state.user?.displayName ?: "Demo Operator",
                    notes = entry["notes"]?.jsonPrimitive?.contentOrNull ?: "",
                    loggedAt = nowIsoStr
                )
            }
            // The new logs are placed before the old ones, so the newest appear first, and
            // doneToday grows by the batch size.
            _uiState.update { current ->
                current.copy(
                    dashboard = current.dashboard.copy(
                        fieldLogs = newLogs + current.dashboard.fieldLogs,
                        summary = current.dashboard.summary.copy(
                            doneToday = current.dashboard.summary.doneToday + entries.size
                        )
                    ),
                    showQuickDailySheet = false
                )
            }
            emitMsg("✓ [Demo] Đã lưu nhanh nhật ký cho ${entries.size} bể/trụ!")
            return
        }

        viewModelScope.launch {
            // isSubmitting is set before the call and cleared on both the success and the failure path.
            _uiState.update { it.copy(isSubmitting = true) }
            val result = runCatching { api.submitQuickDailyBatch(stampedEntries) }

            result.onSuccess { resp ->
                _uiState.update { it.copy(isSubmitting = false, isOnline = true) }
                // Any server reply marks the app online, even a rejection. A blank error text
                // falls back to the default message, and the sheet stays open.
                if (!resp.ok) { emitMsg(resp.error.ifBlank { "Lưu bảng nhập nhanh thất bại." }, isError = true); return@launch }
                _uiState.update { it.copy(showQuickDailySheet = false) }
                // The server's savedCount is shown when it is positive. Otherwise the batch size
                // is shown, so a savedCount of 0 with 4 entries shows 4.
                emitMsg("✓ Đã lưu nhanh ${resp.savedCount.takeIf { it > 0 } ?: stampedEntries.size} bể/trụ thành công!")
                refreshAll()
            }.onFailure { err ->
                _uiState.update { it.copy(isSubmitting = false) }
                // A 401 goes to handleApiError and a network error goes to the offline queue. Any
                // other failure only shows its message.
                if (err is ApiException && err.statusCode == 401) handleApiError(err, silent = false)
                else if (err is ApiException && err.isNetworkError) {
                    // Network unreachable: keep every entry in the offline queue for a later sync
                    stampedEntries.forEach { entry ->
                        val unitId = entry["unit_id"]?.jsonPrimitive?.contentOrNull ?: ""
                        val logKind = if (unitId.startsWith("TR_80L_")) "LIPID_CHECK" else "DAILY_CHECK"
                        // The queued payload gets a log_kind by the same prefix rule. The live
                        // request is sent without it.
                        val enrichedEntry = buildJsonObject { entry.forEach { (k, v) -> put(k, v) }; put("log_kind", JsonPrimitive(logKind)) }
                        enqueueOffline(OfflineQueueEntry(
                            id = UUID.randomUUID().toString(),
                            kind = "log",
                            unitId = unitId,
                            title = "Nhập nhanh hằng ngày · ${MesDomainRules.friendlyStationName(unitId)}",
                            createdAt = nowIsoStr,
                            payloadJson = enrichedEntry.toString(),
                            ownerEmail = state.user?.email ?: ""
                        ))
                    }
                    _uiState.update { it.copy(isOnline = false, showQuickDailySheet = false) }
                    emitMsg("📡 Mất mạng — Đã xếp ${entries.size} phiếu vào Hàng đợi Ngoại tuyến.")
                }
                else emitMsg(err.message ?: "Lưu bảng nhập nhanh thất bại.", isError = true)
            }
        }
    }

    private fun enqueueOffline(entry: OfflineQueueEntry) {
        // The list built here is the same one written to state and the one persisted, so storage
        // matches the state at the moment of this call.
        val updatedQueue = _uiState.value.offlineQueue + entry
        _uiState.update { it.copy(offlineQueue = updatedQueue) }
        // In demo mode the queue is kept only in memory.
        if (!_uiState.value.isDemoMode) {
            viewModelScope.launch(Dispatchers.IO) { storage.saveOfflineQueue(updatedQueue) }
        }
    }

    /*
     * Holds the screen's UI state in one state flow and manages the queue of entries saved while
     * offline. Deleting an entry filters it out of the state and, outside demo mode, writes the new
     * list to storage on the IO dispatcher. Syncing first parses each entry's stored JSON. It then
     * sends non-log entries one at a time and gathers log entries into a single batch call. Whatever
     * failed is saved as the new queue, and the outcome is reported. Demo mode never touches storage
     * or the network, and it withholds the web view token.
     */
    /**
     * Removing an unknown id leaves the list unchanged, but outside demo mode the list is still
     * written back to storage.
     */
    fun deleteOfflineEntry(id: String) {
        val updated = _uiState.value.offlineQueue.filter { it.id != id }
        _uiState.update { it.copy(offlineQueue = updated) }

        if (!_uiState.value.isDemoMode) {
            viewModelScope.launch(Dispatchers.IO) {
                storage.saveOfflineQueue(updated)
            }
        }
    }

    fun syncOfflineQueueNow() {
        val queue = _uiState.value.offlineQueue
        // An empty queue returns before any state change, so no message is emitted.
        if (queue.isEmpty()) return

        // In demo mode the queue is simply cleared, as if every entry had succeeded.
        if (_uiState.value.isDemoMode) {
            _uiState.update { it.copy(offlineQueue = emptyList()) }
            emitMsg("✓ [Demo] Đã đồng bộ ${queue.size} bản ghi ngoại tuyến mẫu.", false)
            return
        }

        viewModelScope.launch {
            // The flag stays true until the final state update below clears it.
            _uiState.update { it.copy(isSubmitting = true) }

            var syncedCount = 0
            val remaining = mutableListOf<OfflineQueueEntry>()

            // Gom các nhật ký thuần khiết riêng biệt
            val pureLogs = mutableListOf<Pair<OfflineQueueEntry, kotlinx.serialization.json.JsonObject>>()

            // Every entry ends up either counted in syncedCount or copied into remaining with an
            // error text, so nothing leaves the queue without being accounted for.
            for (entry in queue) {
                val root = try {
                    api.json.parseToJsonElement(entry.payloadJson).jsonObject
                } catch (_: Throwable) {
                    null
                }

                // An entry whose payload fails to parse is kept with an error and is never sent.
                if (root == null) {
                    remaining.add(entry.copy(lastError = "Dữ liệu phiếu bị hỏng định dạng JSON"))
                    continue
                }

                // Nếu là nhật ký đơn lẻ (log), gom lại để đẩy gộp qua Batch API
                if (entry.kind == "log") {
                    pureLogs.add(entry to root)
                    continue
                }

                try {
                    // Các phiếu không phải log được gửi từng phiếu một
                    val actResult = api.submitStepAction(root)
                    if (actResult.ok) {
                        syncedCount++
                    } else {
                        remaining.add(entry.copy(lastError = actResult.error.ifBlank { "Máy chủ từ chối phiếu" }))
                    }
                } catch (e: Throwable) {
                    // A 401 is passed to handleApiError, but the entry is still kept in the queue
                    // for a later attempt.
                    if (e is ApiException && e.statusCode == 401) handleApiError(e, silent = false)
                    remaining.add(entry.copy(lastError = e.message ?: "Lỗi kết nối"))
                }
            }

            // Đẩy toàn bộ pureLogs còn kẹt trong hàng đợi lên Server bằng một lần gọi API duy nhất
            if (pureLogs.isNotEmpty()) {
                val logsArray = pureLogs.map { it.second }
                // Each log payload is wrapped as an object with kind "log" and the parsed payload,
                // in the same order as pureLogs.
                val batchItems = logsArray.map { logPayload ->
                    kotlinx.serialization.json.buildJsonObject {
                        put("kind", kotlinx.serialization.json.JsonPrimitive("log"))
                        put("payload", logPayload)
                    }
                }

                try {
                    val batchRes = api.syncOfflineLogs(batchItems)
                    // The batch keeps pureLogs order, so idx ties each failure message back to its
                    // entry. For example, a message at index 1 of three logs keeps the second
                    // entry and counts the other two as synced.
                    pureLogs.forEachIndexed { idx, (entry, _) ->
                        val errorMsg = batchRes.failedIndices[idx]
                        if (errorMsg != null) {
                            remaining.add(entry.copy(lastError = errorMsg))
                        } else {
                            syncedCount++
                        }
                    }
                } catch (e: Throwable) {
                    if (e is ApiException && e.statusCode == 401) handleApiError(e, silent = false)
                    // If the batch call throws, every log entry stays queued with the same error
                    // text.
                    pureLogs.forEach { (entry, _) ->
                        remaining.add(entry.copy(lastError = e.message ?: "Mất kết nối"))
                    }
                }
            }

            // The surviving list replaces the stored queue even when nothing was synced.
            withContext(Dispatchers.IO) {
                saveOfflineQueueSnapshot(remaining)
            }

            _uiState.update {
                it.copy(
                    isSubmitting = false,
                    offlineQueue = remaining,
                )
            }

            // refreshAll runs only when at least one entry was synced. With zero synced, only the
            // error message is shown.
            if (syncedCount > 0 && remaining.isEmpty()) {
                emitMsg("✓ Đã đồng bộ $syncedCount bản ghi ngoại tuyến lên máy chủ!", false)
                refreshAll()
            } else if (syncedCount > 0 && remaining.isNotEmpty()) {
                emitMsg("Đã đồng bộ $syncedCount phiếu; còn ${remaining.size} phiếu lỗi cần kiểm tra.", true)
                refreshAll()
            } else {
                emitMsg("Chưa thể đồng bộ — Vui lòng kiểm tra kết nối Wi-Fi/4G hoặc chi tiết lỗi trên phiếu.", true)
            }
        }
    }

    // ===== Web SCADA dashboard =====

    /** Token cho web view (không có ở demo mode). */
    fun getAuthTokenForWebView(): String? =
        if (_uiState.value.isDemoMode) null else storage.getToken()

    /**
     * The mode string is stored as given, with no check against a known set of values.
     */
    fun setScadaViewMode(mode: String) {
        _uiState.update { it.copy(scadaViewMode = mode) }
    }

    /*
     * Keeps the SCADA screen state in one MutableStateFlow and changes it through small setters and
     * two command methods. Each setter copies the current state with a single field changed. The
     * commands work in one of two ways: in demo mode they edit the in-memory twin units directly, and
     * otherwise they call the API in a coroutine, then emit a message and call refreshAll when the
     * call succeeds. A failure with status 401 goes to handleApiError, and any other failure becomes
     * an error message.
     */
    /** Chuyển engine 3D SCADA */
    fun setScada3dEngine(engine: String) {
        _uiState.update { it.copy(scada3dEngine = engine) }
    }

    /** Điều chỉnh độ che bóng lưới */
    fun setScadaShadePct(pct: Int) {
        // Clamps the value to the 0..100 range, so 130 becomes 100 and -5 becomes 0.
        val safePct = pct.coerceIn(0, 100)
        _uiState.update { it.copy(scadaShadePct = safePct) }
        
        // Values near either end are reported as fully drawn or fully retracted. For example, 97
        // gives the 100% text, 3 gives the 0% text, and 60 reports 60%.
        val statusText = when {
            safePct >= 95 -> "🕸️ Đã kéo lưới lan che nắng 100% khu VPBR & HPBR"
            safePct <= 5 -> "☀️ Đã thu gọn lưới lan che nắng (0%)"
            else -> "🕸️ Đã chỉnh độ phủ lưới lan PBR: $safePct%"
        }
        emitMsg(statusText)
    }

    /** Bật/tắt chế độ toàn màn hình 3D */
    fun setShowFullscreen3d(show: Boolean) {
        _uiState.update { it.copy(showFullscreen3d = show) }
    }

    /** Đổi bộ lọc system SCADA */
    fun setScadaFilter(filter: String) {
        _uiState.update { it.copy(scadaFilter = filter) }
    }

    /** Chọn khối SCADA để xem chi tiết */
    fun openScadaUnit(unit: ScadaUnit?) {
        _uiState.update { it.copy(selectedScadaUnit = unit) }
    }

    /** Bật/tắt hiển thị cảnh báo */
    fun setShowAlerts(show: Boolean) {
        _uiState.update { it.copy(showAlertsSheet = show) }
    }

    /** Gửi lệnh điều khiển SCADA xuống hệ thống */
    fun sendScadaOverride(systemId: String, device: String?, value: Double?, mode: String?) {
        // In demo mode the override changes only the local twin state and never reaches the
        // network.
        if (_uiState.value.isDemoMode) {
            _uiState.update { current ->
                val unit = current.twinState.units[systemId] ?: return@update current
                // A field takes the new value only when device names it and value is non-null.
                // rpmOrFlow matches against the unit's own primaryActuator name. Values are
                // truncated, so 42.9 becomes 42.
                val nextActuators = unit.actuators.copy(
                    co2Percent = if (device == "V-CO2" && value != null) value.toInt() else unit.actuators.co2Percent,
                    rpmOrFlow = if (device == unit.primaryActuator && value != null) value.toInt() else unit.actuators.rpmOrFlow,
                    chillerPercent = if (device == "Chiller" && value != null) value.toInt() else unit.actuators.chillerPercent
                )
                // A null mode keeps the unit's current mode.
                val nextUnit = unit.copy(
                    actuators = nextActuators,
                    mode = mode ?: unit.mode
                )
                // Adding the pair replaces the entry under the same key. Setting selectedScadaUnit
                // makes the detail view show the edited unit.
                current.copy(
                    twinState = current.twinState.copy(
                        units = current.twinState.units + (systemId to nextUnit)
                    ),
                    selectedScadaUnit = nextUnit
                )
            }
            emitMsg("✓ [Demo] Đã gửi lệnh SCADA đến ${MesDomainRules.friendlyStationName(systemId)}")
            return
        }

        viewModelScope.launch {
            // The loading flag is raised before the call and cleared in both the success and
            // failure branches.
            _uiState.update { it.copy(isSubmitting = true) }
            runCatching {
                api.controlOverride(systemId, device, value, mode)
            }.onSuccess { res ->
                _uiState.update { it.copy(isSubmitting = false) }
                if (res.ok) {
                    emitMsg("✓ Đã áp dụng lệnh SCADA cho ${MesDomainRules.friendlyStationName(systemId)}")
                    refreshAll()
                } else {
                    // When the server returns a blank error, a default rejection text is shown
                    // instead.
                    emitMsg(res.error.ifBlank { "Lệnh điều khiển SCADA không được chấp nhận." }, isError = true)
                }
            }.onFailure { err ->
                _uiState.update { it.copy(isSubmitting = false) }
                // Only a 401 ApiException is passed to handleApiError. Every other failure shows
                // its message, or a default text when the message is null.
                if (err is ApiException && err.statusCode == 401) handleApiError(err, false)
                else emitMsg(err.message ?: "Không thể gửi lệnh SCADA.", isError = true)
            }
        }
    }

    /** Bật/tắt dừng khẩn cấp/chạy lại */
    fun toggleScadaStop(systemId: String, stopped: Boolean) {
        if (_uiState.value.isDemoMode) {
            _uiState.update { current ->
                val unit = current.twinState.units[systemId] ?: return@update current
                // The status follows the flag: STOPPED when stopped, OPTIMAL when restarted.
                val nextUnit = unit.copy(stopped = stopped, health = if (stopped) "STOPPED" else "OPTIMAL")
                current.copy(
                    twinState = current.twinState.copy(
                        units = current.twinState.units + (systemId to nextUnit)
                    ),
                    selectedScadaUnit = nextUnit
                )
            }
            val name = MesDomainRules.friendlyStationName(systemId)
            val msg = if (stopped) "⏹ [Demo] Đã dừng khẩn cấp $name" else "▶ [Demo] Đã chạy lại $name"
            emitMsg(msg)
            return
        }

        viewModelScope.launch {
            // Unlike sendScadaOverride, this path never touches the loading flag.
            runCatching { api.controlStop(systemId, stopped) }
                .onSuccess { res ->
                    if (res.ok) {
                        val s = if (stopped) "⏹ Đã dừng hệ thống" else "▶ Đã khởi chạy lại"
                        emitMsg("$s ${MesDomainRules.friendlyStationName(systemId)}")
                        refreshAll()
                    } else {
                        emitMsg(res.error.ifBlank { "Thao tác dừng/chạy thất bại." }, isError = true)
                    }
                }
                .onFailure { err ->
                    if (err is ApiException && err.statusCode == 401) handleApiError(err, false)
                    else emitMsg(err.message ?: "Thao tác dừng/chạy thất bại.", isError = true)
                }
        }
    }

    /*
     * Handles user actions for alerts, genealogy search, lot lineage and log filters by writing into
     * the shared _uiState flow. In demo mode, actions change state locally or use DemoDataProvider and
     * make no network call. Otherwise they launch coroutines in viewModelScope that call api, then
     * copy the result into state or report failure through emitMsg. Genealogy search is debounced
     * through one held Job.
     */
    /* ------------------------------------------------------------------ */
    /*  Alerts and genealogy                                                */
    /* ------------------------------------------------------------------ */

    fun acknowledgeAlert(alertId: Int) {
        // Demo alerts are marked acknowledged in memory by setting acknowledged to 1 on the
        // matching id.
        if (_uiState.value.isDemoMode) {
            _uiState.update { state ->
                state.copy(
                    twinState = state.twinState.copy(
                        alerts = state.twinState.alerts.map {
                            if (it.id == alertId) it.copy(acknowledged = 1) else it
                        }
                    )
                )
            }
            emitMsg("✓ Đã xác nhận cảnh báo #$alertId")
            return
        }
        viewModelScope.launch {
            // The state is reloaded through refreshAll only after the server accepts the call. On
            // failure the fallback text is shown when the exception has no message.
            runCatching { api.acknowledgeAlert(alertId) }
                .onSuccess {
                    emitMsg("✓ Đã xác nhận cảnh báo #$alertId")
                    refreshAll()
                }
                .onFailure { e ->
                    emitMsg(e.message ?: "Không thể xác nhận cảnh báo.", isError = true)
                }
        }
    }

    fun setGenealogyFilter(tier: String, query: String) {
        _uiState.update { it.copy(genealogyTierFilter = tier, genealogyQuery = query) }
        // Cancelling the old job means that typing "a" and then "ab" within 300 ms runs only one
        // fetch, for "ab".
        genealogySearchJob?.cancel()
        genealogySearchJob = viewModelScope.launch {
            delay(300) // debounce 300 ms
            refreshGenealogy()
        }
    }

    fun refreshGenealogy() {
        // The filters are read here, before launch, and failures are dropped without a message.
        val st = _uiState.value
        if (st.isDemoMode) return
        viewModelScope.launch {
            runCatching { api.fetchGenealogy(st.genealogyTierFilter, st.genealogyQuery) }
                .onSuccess { resp -> _uiState.update { it.copy(genealogy = resp) } }
        }
    }

    fun openLotLineage(lotCode: String) {
        // A blank lot code does nothing, including in demo mode.
        if (lotCode.isBlank()) return
        if (_uiState.value.isDemoMode) {
            _uiState.update { it.copy(selectedLineageDetail = DemoDataProvider.demoLineageDetail(lotCode)) }
            return
        }
        viewModelScope.launch {
            // The loading flag is set before the request and cleared on both success and failure.
            _uiState.update { it.copy(isLoadingLineage = true) }
            runCatching { api.fetchLotLineage(lotCode) }
                .onSuccess { detail ->
                    _uiState.update { it.copy(isLoadingLineage = false, selectedLineageDetail = detail) }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(isLoadingLineage = false) }
                    emitMsg(e.message ?: "Không tìm thấy phả hệ cho mã lô $lotCode.", isError = true)
                }
        }
    }

    fun dismissLotLineage() {
        _uiState.update { it.copy(selectedLineageDetail = null) }
    }

    /* ------------------------------------------------------------------ */
    /*  Log filters                                                         */
    /* ------------------------------------------------------------------ */

    fun setLogFilters(query: String, unitId: String) {
        // This only stores the filters; no fetch starts here.
        _uiState.update { it.copy(logSearchQuery = query, logUnitFilter = unitId) }
    }

    /*
     * Drives the export sheet: opening it seeds filters from a lot code and unit and fetches a
     * preview, and later filter edits schedule a debounced refresh. All state lives in one
     * MutableStateFlow that every method rewrites through update with copy. Each refresh reads the
     * demo and online flags from that state to choose between counting cached field logs locally and
     * calling the export preview API. csvCell and htmlEscape quote text for CSV and HTML output.
     */
    fun openExportSheet(prefillLotCode: String = "", prefillUnitId: String = "") {
        val initialFilters = ExportFilterParams(
            unitId = prefillUnitId,
            lotCode = prefillLotCode
        )
        // The old preview is cleared so the sheet does not show stale figures for the new filters.
        _uiState.update {
            it.copy(
                showExportSheet = true,
                exportFilters = initialFilters,
                exportPreview = null
            )
        }
        // Runs at once, without the 300 ms debounce used for edits.
        refreshExportPreview(initialFilters)
    }

    fun dismissExportSheet() {
        _uiState.update {
            it.copy(
                showExportSheet = false
            )
        }
    }

    fun updateExportFilters(filters: ExportFilterParams) {
        _uiState.update { it.copy(exportFilters = filters) }
        // Each edit cancels the waiting job, so only the last edit in a 300 ms window triggers a
        // refresh.
        exportPreviewJob?.cancel()
        // Debounce preview refreshes while the filters are being edited
        exportPreviewJob = viewModelScope.launch {
            delay(300)
            refreshExportPreview(filters)
        }
    }

    private fun filterLogsLocally(logs: List<FieldLog>, filters: ExportFilterParams): List<FieldLog> {
        return logs.filter { entry ->
            val unitCondition = filters.unitId.isBlank() || filters.unitId == "ALL" || entry.unitId.equals(filters.unitId, ignoreCase = true)
            val lotCondition = filters.lotCode.isBlank() || entry.lotCode.contains(filters.lotCode, ignoreCase = true) || entry.sourceLotCode.contains(filters.lotCode, ignoreCase = true)
            // Compare only the yyyy-MM-dd prefix of the timestamp
            val datePart = entry.loggedAt.take(10)
            // Plain string comparison orders zero-padded yyyy-MM-dd dates correctly, and both
            // bounds are inclusive.
            val fromCondition = filters.dateFrom.isBlank() || datePart >= filters.dateFrom
            val toCondition = filters.dateTo.isBlank() || datePart <= filters.dateTo
            
            unitCondition && lotCondition && fromCondition && toCondition
        }
    }

    private fun refreshExportPreview(filters: ExportFilterParams) {
        val state = _uiState.value
        // Offline or demo mode: build the preview from the locally cached field logs
        if (state.isDemoMode || !state.isOnline) {
            // Counts are computed in place, and a null drift or weight adds nothing; a drift of
            // -0.3 counts as a warning because its magnitude exceeds 0.25.
            val filtered = filterLogsLocally(state.dashboard.fieldLogs, filters)
            val localPreview = ExportPreviewResponse(
                ok = true,
                totalRows = filtered.size,
                phDriftAlerts = filtered.count { it.phDrift?.let { drift -> abs(drift) > 0.25 } == true },
                morphAlerts = filtered.count { it.morphologyStatus != "NORMAL" },
                totalFreshKg = filtered.sumOf { it.freshKg ?: 0.0 },
                totalDryKg = filtered.sumOf { it.dryKg ?: 0.0 },
                filterSummary = "${filtered.size} dòng nhật ký khớp bộ lọc"
            )
            _uiState.update { it.copy(exportPreview = localPreview) }
            return
        }

        viewModelScope.launch {
            val result = runCatching {
                api.previewExport(filters)
            }
            // Any failure leaves the current preview unchanged, and only a 401 is passed on to the
            // error handler.
            if (result.isSuccess) {
                _uiState.update { it.copy(exportPreview = result.getOrThrow()) }
            }
            val err = result.exceptionOrNull()
            if (err is ApiException && err.statusCode == 401) {
                handleApiError(err, silent = false)
            }
        }
    }

    internal fun csvCell(raw: String): String {
        // Doubles inner quotes, so a"b becomes "a""b".
        return "\"" + raw.replace("\"", "\"\"") + "\""
    }

    internal fun htmlEscape(raw: String): String {
        // Ampersands are replaced first so the entities added afterwards are not escaped a second
        // time.
        return raw
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
    }

    /*
     * Holds all screen state in one StateFlow and sends one-off UI events (share requests, messages)
     * through a SharedFlow. Export and inventory actions branch on flags in the current state: demo or
     * offline work is done locally on that state, while online work calls the api inside
     * viewModelScope. A QR scan or deep link is parsed into a station id. The id is either routed to
     * at once or kept in pendingQrUnitId until workflow steps are loaded, when handlePendingQrIfAny
     * uses it.
     */
    // ═══ Export / Download / Open / Share ════════════════════════════════
    fun exportLogs(format: String) {
        // The state is read once here. The coroutine below then uses this snapshot's filters and
        // flags even if the state changes while it runs.
        val state = _uiState.value
        val filter = state.exportFilters

        // Demo hoặc ngoại tuyến: lọc cục bộ + xuất file ngay, không gọi mạng
        if (state.isDemoMode || !state.isOnline) {
            viewModelScope.launch {
                _uiState.update { it.copy(isExporting = true) }
                val filtered = filterLogsLocally(state.dashboard.fieldLogs, filter)
                // Only the file writing runs on the IO dispatcher; the filtering above stays on
                // the calling dispatcher.
                val file = withContext(Dispatchers.IO) { exportLogsLocally(format, filtered) }
                _uiState.update { it.copy(isExporting = false) }
                _events.tryEmit(UiEvent.ShareExport(file))
                // When both flags are set, the demo tag wins.
                val demoTag = if (state.isDemoMode) "[Demo]" else "[Ngoại tuyến]"
                emitMsg("✓ $demoTag Đã xuất ${file.displayName} (${filtered.size} dòng) — Chọn ứng dụng chia sẻ.", false)
            }
            return
        }

        // Trực tuyến: tải file xuất từ máy chủ rồi gửi sự kiện chia sẻ cho UI
        viewModelScope.launch {
            _uiState.update { it.copy(isExporting = true) }
            runCatching { withContext(Dispatchers.IO) { downloadExportFile(api, format, filter) } }
                .onSuccess { file ->
                    _uiState.update { it.copy(isExporting = false) }
                    _events.tryEmit(UiEvent.ShareExport(file))
                    emitMsg("✓ Đã tải ${file.displayName} — Chọn ứng dụng để Mở hoặc Chia sẻ.", false)
                }
                .onFailure {
                    _uiState.update { it.copy(isExporting = false) }
                    // Only a 401 ApiException goes to handleApiError. Any other failure shows its
                    // message, or a fallback text when the message is null.
                    if (it is ApiException && it.statusCode == 401) handleApiError(it, false)
                    else emitMsg(it.message ?: "Xuất tệp thất bại.", true)
                }
        }
    }

    // ═══ Inventory ════════════════════════════════════════════════════════
    fun adjustInventory(itemId: Int, delta: Double) {
        if (_uiState.value.isDemoMode) {
            _uiState.update { s ->
                s.copy(inventory = s.inventory.map {
                    if (it.id != itemId) return@map it
                    // Stock is clamped at zero. For example, stock 3 with delta -5 gives 0, and
                    // lowStock is then true whenever minThreshold is above 0.
                    val newQty = (it.stockQty + delta).coerceAtLeast(0.0)
                    it.copy(stockQty = newQty, lowStock = newQty < it.minThreshold)
                })
            }
            // toInt truncates, so a delta of 2.7 shows "+2" and -0.5 shows "0".
            emitMsg("✓ [Demo] Đã cập nhật tồn kho (${if (delta > 0) "+${delta.toInt()}" else "${delta.toInt()}"})", false)
            return
        }
        viewModelScope.launch {
            runCatching { api.updateInventory(itemId, delta) }.onSuccess {
                emitMsg("✓ Đã cập nhật tồn kho thành công", false)
                // After a server update the data is reloaded through refreshAll rather than
                // patched locally.
                refreshAll()
            }.onFailure { emitMsg(it.message ?: "Cập nhật kho thất bại.", true) }
        }
    }

    // ═══ QR Deep Link ════════════════════════════════════════════════════
    fun setShowQrScanner(show: Boolean) {
        _uiState.update { it.copy(showQrScanner = show) }
    }

    /**
     * Xử lý giá trị quét từ mã QR hoặc deep link; trả về false nếu không nhận ra trạm.
     */
    fun handleScannedQrOrDeepLink(rawValue: String?): Boolean {
        val id = MesDomainRules.parseStationIdFromQr(rawValue)
        if (id == null) {
            // At most 36 characters of the scanned text are echoed back; a null value shows
            // nothing.
            emitMsg("Mã QR không thuộc trạm trại tạo: ${rawValue?.take(36) ?: ""}", true)
            return false
        }
        _uiState.update { it.copy(showQrScanner = false) }
        // Routing happens only when logged in and steps are loaded. Otherwise the id is stored,
        // replacing any earlier pending one.
        if (_uiState.value.isAuthenticated && _uiState.value.dashboard.workflowSteps.isNotEmpty()) {
            routeToStation(id)
        } else {
            _uiState.update { it.copy(pendingQrUnitId = id) }
        }
        return true
    }

    private fun handlePendingQrIfAny() {
        val id = _uiState.value.pendingQrUnitId ?: return
        if (_uiState.value.dashboard.workflowSteps.isEmpty()) return
        // The pending id is cleared before routing, so it is used only once. Unlike the check
        // above, this path does not look at isAuthenticated.
        _uiState.update { it.copy(pendingQrUnitId = null) }
        routeToStation(id)
    }

    /*
     * Holds the screen's UI state and sends one-off snackbar messages on a separate flow. Scanning a
     * unit moves the user to the process tab with a step-entry request built from the current
     * dashboard steps. API errors use the same message flow, and a 401 also clears the stored session
     * and marks the user signed out.
     */
    internal data class SessionRestoreBundle(
        val token: String?,
        val user: AuthUser?,
        val queue: List<OfflineQueueEntry>,
        val snapshot: OfflineSnapshotCache?,
    )

    fun routeToStation(unitId: String) {
        val allSteps = _uiState.value.dashboard.workflowSteps
        // Prefer the step holding the unit, then the step targeting it, then the first step.
        val targetStep = allSteps.find { s ->
            s.items.any { it.unitId.equals(unitId, ignoreCase = true) }
        } ?: allSteps.find { step ->
            step.targetUnitIds.any { it.equals(unitId, ignoreCase = true) }
        } ?: allSteps.firstOrNull()

        // focusItem stays null when the step was matched through targetUnitIds or chosen by the
        // first-step fallback.
        val focusItem = targetStep?.items?.find { it.unitId.equals(unitId, ignoreCase = true) }

        // targetStep is null only when the dashboard has no workflow steps.
        if (targetStep != null) {
            _uiState.update {
                it.copy(
                    activeTab = MainTab.PROCESS,
                    selectedStepId = targetStep.stepId,
                    stepEntryRequest = StepEntryRequest(step = targetStep, unitItem = focusItem, preselectedUnitId = unitId)
                )
            }
            emitMsg("📷 Đã chọn ${MesDomainRules.friendlyStationName(unitId)} (${targetStep.code}) — Sẵn sàng nhập liệu!")
        } else {
            emitMsg("Đã nhận diện ${MesDomainRules.friendlyStationName(unitId)}.")
        }
    }

    private fun handleApiError(err: Throwable, silent: Boolean) {
        if (err is ApiException && err.statusCode == 401) {
            // The session is cleared on IO in its own coroutine, so the signed-out state below is
            // set before the clearing finishes.
            viewModelScope.launch(Dispatchers.IO) { storage.clearSession() }
            _uiState.update { it.copy(isAuthenticated = false, user = null) }
        }
        // A 401 still shows its message unless silent is set.
        if (!silent) emitMsg(err.message ?: "Lỗi kết nối dữ liệu.", isError = true)
    }

    private fun emitMsg(msg: String, isError: Boolean = false) {
        _events.tryEmit(UiEvent.Snackbar(msg, isError))
    }
}
