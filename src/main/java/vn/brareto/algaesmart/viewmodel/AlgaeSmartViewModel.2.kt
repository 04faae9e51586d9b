/*
 * Restores a saved session at startup: the token, user, pending QR queue and local snapshot are
 * read off the main thread, cached data belonging to the saved user is shown, and the server is
 * then asked whether the token is still valid. An invalid token or a 401 clears the session, a
 * valid one refreshes everything, and any other failure keeps the cached data offline.
 */
package vn.brareto.algaesmart.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import vn.brareto.algaesmart.data.AlgaeSmartApi
import vn.brareto.algaesmart.data.ApiException

class AlgaeSmartViewModel(application: Application) : AndroidViewModel(application) {
    private val api = AlgaeSmartApi()
    /**
     * Single source of UI state; every change below goes through update, so each copy is applied
     * against the latest value.
     */
    private val _uiState = MutableStateFlow(AlgaeSmartUiState())

    // Restores the stored session, shows the cached data that belongs to its user,
    // then checks the token against the server.
    private fun restoreSession() {
        viewModelScope.launch {
            // Storage is read on the IO dispatcher; the coroutine then resumes on the
            // viewModelScope dispatcher, where the state updates run.
            val bundle = withContext(Dispatchers.IO) { loadSavedSession() }
            val (token, user, queue, localSnapshot) = bundle

            // A null, empty or whitespace-only token means there is no session, so the server is
            // never called.
            if (token.isNullOrBlank()) {
                _uiState.update {
                    it.copy(
                        splashVisible = false,
                        loading = false,
                    )
                }
                return@launch
            }

            // Entries without an owner are kept; otherwise only those of the saved user.
            val ownerEmail = user?.email.orEmpty()
            val scopedQueue = queue.filter { it.ownerEmail.isBlank() || it.ownerEmail.equals(ownerEmail, true) }
            // The snapshot is all or nothing: any other owner discards it entirely.
            val scopedSnapshot = localSnapshot?.takeIf { it.ownerEmail.isBlank() || it.ownerEmail.equals(ownerEmail, true) }

            // offlineMode is true only when a matching snapshot exists; otherwise every cached
            // field keeps its current state value.
            _uiState.update {
                it.copy(
                    splashVisible = true,
                    loading = false,
                    user = user,
                    dashboard = scopedSnapshot?.dashboard ?: it.dashboard,
                    twinState = scopedSnapshot?.twinState ?: it.twinState,
                    genealogy = scopedSnapshot?.genealogy ?: it.genealogy,
                    inventory = scopedSnapshot?.inventory ?: it.inventory,
                    cipLogs = scopedSnapshot?.cipLogs ?: it.cipLogs,
                    pendingQrItems = scopedQueue,
                    offlineMode = scopedSnapshot != null,
                    lastUpdatedLabel = scopedSnapshot?.savedAt ?: it.lastUpdatedLabel,
                    selectedStepId = scopedSnapshot?.let { snap -> pickDefaultStepId(snap.dashboard.workflowSteps) } ?: it.selectedStepId,
                )
            }

            runCatching { api.checkMe() }
                .onSuccess { authResponse ->
                    if (!authResponse.authenticated || authResponse.user == null) {
                        withContext(Dispatchers.IO) { discardSession() }
                        _uiState.update {
                            it.copy(
                                splashVisible = false,
                                user = null,
                            )
                        }
                    } else {
                        withContext(Dispatchers.IO) { applyAuthenticatedSession(token, authResponse) }
                        _uiState.update { it.copy(user = authResponse.user, online = true) }
                        refreshAll()
                    }
                }
                .onFailure { error ->
                    when {
                        // Only a 401 ends the session; other status codes and network errors keep
                        // the user and the cached data.
                        error is ApiException && error.statusCode == 401 -> {
                            withContext(Dispatchers.IO) { handleUnauthorized() }
                            _uiState.update {
                                it.copy(
                                    splashVisible = false,
                                    user = null,
                                )
                            }
                        }
                        else -> {
                            _uiState.update { it.copy(online = false) }
                            // Runs after online is set to false, so it sees the offline state.
                            handlePendingQrIfAny()
                        }
                    }
                }
        }
    }

}
