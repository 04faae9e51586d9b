/*
 * Holds the screen's whole UI state in one MutableStateFlow, seeded from the session that
 * SecureStorage reads at construction, and changes it only through copy-based updates. Theme and
 * font setters write to storage first and then mirror the value into state. Changing the server
 * URL saves it off the main thread and signs out a live, non-demo session when the host differs.
 * refreshAll cancels any earlier refresh, runs every request, and saves the session only when at
 * least one request succeeded.
 */
package vn.brareto.algaesmart.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import vn.brareto.algaesmart.data.FontScalePreset
import vn.brareto.algaesmart.data.MesDomainRules
import vn.brareto.algaesmart.data.SecureStorage
import vn.brareto.algaesmart.data.StepUnitItem
import vn.brareto.algaesmart.data.ThemeMode
import vn.brareto.algaesmart.data.WorkflowStep
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlgaeSmartViewModel(application: Application) : AndroidViewModel(application) {

    private val storage = SecureStorage(application.applicationContext)
    /**
     * Read synchronously at construction, so the saved theme, font, server and session are already
     * in place when the first observer collects.
     */
    private val _uiState = MutableStateFlow(storage.readSession())

    /**
     * Keeps the latest refresh so that a new refreshAll cancels it, and a stale run cannot
     * overwrite the loading and online flags.
     */
    private var refreshJob: Job? = null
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
                persistServerUrl(clean)
            }
            _uiState.update { it.copy(serverUrl = clean) }

            // A live session must not carry over to a different server
            if (changed && _uiState.value.isAuthenticated && !_uiState.value.isDemoMode) {
                withContext(Dispatchers.IO) {
                    clearSessionOnServerChange()
                }
                _uiState.update { it.copy(isAuthenticated = false, authToken = null) }
                emitMsg("Đã đổi máy chủ sang $clean — Vui lòng đăng nhập lại để đảm bảo bảo mật.", isError = false)
            } else {
                emitMsg("Đã lưu địa chỉ máy chủ: $clean", isError = false)
            }
        }
    }

    fun selectTab(tab: MainTab) {
        _uiState.update { it.copy(selectedTab = tab) }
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
            _uiState.update { it.copy(isLoading = true) }

            var anySuccess = false
            var firstError: Throwable? = null

            // coroutineScope suspends until every child started inside it has finished, so
            // anySuccess and firstError are final before they are read.
            coroutineScope {
                runAllRequests(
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
                    isLoading = false,
                    isOnline = anySuccess,
                    showRetry = !anySuccess && it.dashboard.workflowSteps.isNotEmpty(),
                    lastUpdatedLabel = if (anySuccess) label else it.lastUpdatedLabel
                )
            }

            if (anySuccess) {
                // The snapshot is taken after the final update, so the saved session includes the
                // new flags.
                val currentState = _uiState.value
                withContext(Dispatchers.IO) {
                    storage.saveSession(currentState, label)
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
    private fun pickDefaultStepId(steps: List<WorkflowStep>): String {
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
                stepEntry = StepEntryRequest(
                    step = step,
                    unitItem = unitItem,
                    preselectedAction = preselectedAction,
                    preselectedUnitId = preselectedUnitId ?: unitItem?.unitId,
                    preselectedTaskId = taskId
                )
            )
        }
    }

    fun dismissStepEntry() {
        _uiState.update { it.copy(stepEntry = null) }
    }

    fun setShowQuickDaily(show: Boolean) {
        _uiState.update { it.copy(showQuickDaily = show) }
    }

}
