/*
 * Polls a backend every 12 seconds and folds the result into a shared UI state flow, but only
 * while the app is in the foreground, signed in and not in demo mode. A success marks the app
 * online, refreshes the selected unit and, after a reconnect, drains the offline queue. A 401 goes
 * to the error handler, and any other failure only marks the app offline.
 */
package vn.brareto.algaesmart.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import vn.brareto.algaesmart.data.AlgaeSmartApi
import vn.brareto.algaesmart.data.ApiException

class AlgaeSmartViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(AlgaeSmartUiState())

    private val api = AlgaeSmartApi()
    /**
     * Read on every loop tick; when false the loop keeps running but skips the fetch.
     */
    private var isForeground = false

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
                                scadaState = state,
                                isOnline = true,
                                isOfflineQueued = false,
                                lastSyncTimeStr = nowTimeStr(),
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

}
