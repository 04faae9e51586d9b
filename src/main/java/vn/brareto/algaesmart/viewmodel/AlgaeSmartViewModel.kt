/*
 * Keeps the app's screen state in one StateFlow, seeded from values saved in SecureStorage, and
 * sends one-off UiEvents through a buffered SharedFlow. On creation it restores the saved session
 * and then starts the SCADA polling loop. Coming back to the foreground refreshes everything, but
 * only for a signed-in session that is not in demo mode.
 */
package vn.brareto.algaesmart.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import vn.brareto.algaesmart.data.AlgaeSmartApi
import vn.brareto.algaesmart.data.SecureStorage

class AlgaeSmartViewModel(application: Application) : AndroidViewModel(application) {

    private val storage = SecureStorage(application)
    private val api = AlgaeSmartApi(application, storage)

    // ── UI State ──────────────────────────────────────────────────────────────
    private val _uiState = MutableStateFlow(
        AlgaeSmartUiState(
            serverUrl            = storage.serverUrl,
            lastEmail            = storage.lastEmail,
            themeMode            = storage.themeMode,
            fontPreset           = storage.fontPreset
        )
    )
    private var exportPreviewJob: Job? = null

    private var genealogySearchJob: Job? = null

    private var refreshJob: Job? = null

    val uiState: StateFlow<AlgaeSmartUiState> = _uiState.asStateFlow()

    /**
     * Up to eight events can wait here for a slow collector without suspending the sender; with no
     * replay, events sent while nothing is collecting are dropped.
     */
    private val _events = MutableSharedFlow<UiEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<UiEvent> = _events.asSharedFlow()

    private val timeFmt   = DateTimeFormatter.ofPattern("HH:mm:ss")
    /**
     * Local time to whole seconds, with no zone offset.
     */
    private val isoFmt    = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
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

}
