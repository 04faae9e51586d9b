/*
 * Holds the app's screen state in one StateFlow and runs the session lifecycle: sign-in against
 * the server, a demo mode filled from fixed datasets, and sign-out. Every action writes through
 * _uiState.update with a copy of the current AlgaeSmartUiState, so fields not named in a copy keep
 * their values. login checks its input before launching anything, then alternates IO work and
 * state updates, and marks the user logged in only after the session is saved. Demo exit and
 * logout both reset the data fields to empty defaults, and logout also signs out on the server and
 * clears cached exports first.
 */
package vn.brareto.algaesmart.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vn.brareto.algaesmart.data.AlgaeSmartApi
import vn.brareto.algaesmart.data.DemoDataProvider
import vn.brareto.algaesmart.data.GenealogyRegistryResponse
import vn.brareto.algaesmart.data.MesDomainRules
import vn.brareto.algaesmart.data.SopDashboard
import vn.brareto.algaesmart.data.TwinStateSnapshot

class AlgaeSmartViewModel(
    application: Application,
    private val api: AlgaeSmartApi
) : AndroidViewModel(application) {

    /**
     * Single source of truth for the UI, starting from AlgaeSmartUiState's default values.
     */
    private val _uiState = MutableStateFlow(AlgaeSmartUiState())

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
        // coroutine, leaving isLoginLoading unchanged.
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
                applyServerUrl(cleanUrl)
            }
            _uiState.update { it.copy(isLoginLoading = true, loginError = null, loginServerUrl = cleanUrl) }

            // runCatching turns a thrown error from the call into the onFailure branch instead of
            // ending the coroutine with an exception.
            val loginResult = runCatching { api.login(email, password) }
            loginResult.onSuccess { resp ->
                if (resp.ok && resp.user != null && !resp.token.isBlank()) {
                    // Save the session on the device.
                    val ok = withContext(Dispatchers.IO) {
                        // A response counts as success only with ok true, a non-null user and a
                        // non-blank token; the Boolean from saveSession then decides whether login
                        // completes.
                        saveSession(resp, resp.user)
                    }
                    // Queued items with a blank owner, or an owner matching this user's email
                    // case-insensitively, are kept; other users' items are dropped.
                    if (ok) {
                        // Load initial offline queue for this user
                        val existingQueue = withContext(Dispatchers.IO) { loadOfflineQueue() }
                            .filter { it.ownerEmail.isBlank() || it.ownerEmail.equals(resp.user.email, ignoreCase = true) }
                        // loginEmail prefers the email returned by the server and falls back to
                        // the typed one when that is blank.
                        _uiState.update { s ->
                            s.copy(
                                isLoggedIn = true,
                                isDemoMode = false,
                                isLoginLoading = false,
                                authUser = resp.user,
                                loginEmail = resp.user.email.ifBlank { email },
                                loginError = null,
                                showOnboarding = true,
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
                        _uiState.update { it.copy(isLoginLoading = false, loginError = "Lỗi mã hóa phiên đăng nhập trên thiết bị.") }
                    }
                } else {
                    // Shows the server's error text, or a generic failure message when it is
                    // blank.
                    _uiState.update { it.copy(isLoginLoading = false, loginError = resp.error.ifBlank { "Đăng nhập thất bại." }) }
                }
            }.onFailure { err ->
                _uiState.update {
                    // Uses the exception's message, or a fallback connection message when it is
                    // null.
                    it.copy(
                        isLoginLoading = false,
                        loginError = err.message ?: "Không thể kết nối máy chủ MesHub.example."
                    )
                }
            }
        }
    }

    /**
     * Enters Demo (Preview) mode and fills all tabs with demo datasets.
     */
    fun enterDemoMode() {
        val demoDash = DemoDataProvider.getDemoDashboard()
        // The default selected step is chosen from the demo workflow steps before state is
        // written, so it is set in the same update.
        val defaultStepId = pickDefaultStepId(demoDash.workflowSteps)
        // Demo mode fills every data field in one update instead of fetching, and starts with an
        // empty offline queue.
        _uiState.update {
            it.copy(
                isLoggedIn = true,
                isDemoMode = true,
                isSyncing = false,
                loginError = null,
                authUser = DemoDataProvider.getDemoUser(),
                showOnboarding = true,
                showPrivacyPolicy = false,
                lastSyncTime = nowTimeStr(),
                dashboard = demoDash,
                twinState = DemoDataProvider.getDemoTwinState(),
                genealogy = DemoDataProvider.getDemoGenealogy(),
                ericoItems = DemoDataProvider.getDemoInventory(),
                cipLogs = DemoDataProvider.getDemoCipLogs(),
                offlineQueue = emptyList(),
                selectedWorkflowStepId = defaultStepId
            )
        }
        // Handle any pending QR code
        handlePendingQrIfAny()
        // The message is emitted after any pending QR code has been handled.
        emitMsg("Đang chạy Chế độ Xem trước (Demo) — Dữ liệu thực tế chuẩn trại Lakeside × Harborline")
    }

    /**
     * Resets to logged-out defaults without a server call or disk cleanup; showOnboarding and
     * showPrivacyPolicy keep their current values.
     */
    fun exitDemoMode() {
        _uiState.update {
            it.copy(
                isLoggedIn = false,
                isDemoMode = false,
                authUser = null,
                currentTab = MainTab.PROCESS,
                lastSyncTime = "",
                dashboard = SopDashboard(),
                twinState = TwinStateSnapshot(),
                genealogy = GenealogyRegistryResponse(),
                ericoItems = emptyList(),
                cipLogs = emptyList(),
                offlineQueue = emptyList(),
                scanResult = null,
                isScanning = false,
                signatureDataUrl = null,
                batchPhotoDataUrl = null,
                showLightbox = false,
                lightboxImageUrl = null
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
                clearExportCache()
            }
            // Same reset as exitDemoMode, plus closing the privacy policy.
            _uiState.update {
                it.copy(
                    isLoggedIn = false,
                    isDemoMode = false,
                    authUser = null,
                    currentTab = MainTab.PROCESS,
                    showPrivacyPolicy = false,
                    lastSyncTime = "",
                    dashboard = SopDashboard(),
                    twinState = TwinStateSnapshot(),
                    genealogy = GenealogyRegistryResponse(),
                    ericoItems = emptyList(),
                    cipLogs = emptyList(),
                    offlineQueue = emptyList(),
                    scanResult = null,
                    isScanning = false,
                    signatureDataUrl = null,
                    batchPhotoDataUrl = null,
                    showLightbox = false,
                    lightboxImageUrl = null
                )
            }
            emitMsg("Đã đăng xuất an toàn & xóa bộ nhớ đệm xuất tệp.")
        }
    }

}
