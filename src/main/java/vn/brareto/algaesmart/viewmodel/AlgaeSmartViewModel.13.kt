/*
 * Holds the screen's UI state and sends one-off snackbar messages on a separate flow. Scanning a
 * unit moves the user to the process tab with a step-entry request built from the current
 * dashboard steps. API errors use the same message flow, and a 401 also clears the stored session
 * and marks the user signed out.
 */
package vn.brareto.algaesmart.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import vn.brareto.algaesmart.data.ApiException
import vn.brareto.algaesmart.data.AuthUser
import vn.brareto.algaesmart.data.MesDomainRules
import vn.brareto.algaesmart.data.OfflineQueueEntry
import vn.brareto.algaesmart.data.OfflineSnapshotCache
import vn.brareto.algaesmart.data.SecureStorage

class AlgaeSmartViewModel(application: Application) : AndroidViewModel(application) {

    private val storage = SecureStorage(application)

    private val _uiState = MutableStateFlow(AlgaeSmartUiState())

    /**
     * The 64-slot buffer lets tryEmit succeed while collectors lag. With no collector, or with the
     * buffer full, the message is lost.
     */
    private val _events = MutableSharedFlow<UiEvent>(extraBufferCapacity = 64)

    private data class SessionRestoreBundle(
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
                    selectedTab = MainTab.PROCESS,
                    activeStepId = targetStep.stepId,
                    stepEntryRequest = StepEntryRequest(step = targetStep, item = focusItem, scannedUnitId = unitId)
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
            _uiState.update { it.copy(isAuthenticated = false, activeUser = null) }
        }
        // A 401 still shows its message unless silent is set.
        if (!silent) emitMsg(err.message ?: "Lỗi kết nối dữ liệu.", isError = true)
    }

    private fun emitMsg(msg: String, isError: Boolean = false) {
        _events.tryEmit(UiEvent.Snackbar(msg, isError))
    }
}
