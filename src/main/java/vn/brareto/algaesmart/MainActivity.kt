/*
 * Hosts the whole Compose UI in one activity, drawn from AlgaeSmartViewModel's uiState: a spinner
 * while the session is being checked, the login screen when not authenticated, and the main shell
 * otherwise. The start and stop callbacks tell the view model whether the app is in the
 * foreground. Link or QR data from the launch intent and from later intents is passed to the view
 * model. One-off events from vm.events become snackbars or a share chooser for exported files.
 */
package vn.brareto.algaesmart

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import vn.brareto.algaesmart.data.DownloadedExportFile
import vn.brareto.algaesmart.ui.screens.LoginScreen
import vn.brareto.algaesmart.ui.theme.AlgaeSmartTheme
import vn.brareto.algaesmart.viewmodel.AlgaeSmartViewModel
import vn.brareto.algaesmart.viewmodel.UiEvent

class MainActivity : ComponentActivity() {
    private val vm: AlgaeSmartViewModel by viewModels()

    /**
     * onStart and onStop are paired, so the foreground flag is true exactly while the activity is
     * visible.
     */
    override fun onStart() {
        super.onStart()
        vm.setAppForeground(true)
    }

    override fun onStop() {
        super.onStop()
        vm.setAppForeground(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The launch intent is handled here, before any UI is set. Intents that arrive while the
        // activity already exists come through onNewIntent instead.
        handleIncomingIntent(intent)
        setContent {
            val state by vm.uiState.collectAsStateWithLifecycle()
            // A single remembered host survives recomposition and is shared with MainAppShell, so
            // snackbars from the event collector appear in the shell's host.
            val snackbarHostState = remember { SnackbarHostState() }
            val lifecycleOwner = LocalLifecycleOwner.current
            LaunchedEffect(lifecycleOwner) {
                // One-off UI events are only handled while the activity is visible.
                lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    vm.events.collect { event ->
                        when (event) {
                            is UiEvent.Snackbar -> snackbarHostState.showSnackbar(event.message)
                            is UiEvent.ShareExport -> {
                                // This is false when the content URI cannot be built or no chooser
                                // can be started. In that case the user sees a snackbar instead of
                                // a silent failure.
                                val ok = launchShareSheet(event.file)
                                if (!ok) {
                                    snackbarHostState.showSnackbar("Không tìm thấy ứng dụng hỗ trợ chia sẻ tệp ${event.file.displayName}.")
                                }
                            }
                        }
                    }
                }
            }

            AlgaeSmartTheme(themeMode = state.themeMode, fontPreset = state.fontPreset) {
                // Branch order matters: while isCheckingSession is true the spinner wins, even if
                // an authentication flag is already set.
                when {
                    state.isCheckingSession -> {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                    !state.isAuthenticated -> {
                        LoginScreen(
                            lastEmail = state.lastEmail,
                            lastServerUrl = state.serverUrl,
                            isLoading = state.isLoggingIn,
                            error = state.loginError,
                            themeMode = state.themeMode,
                            onToggleThemeMode = vm::toggleThemeMode,
                            onLogin = vm::login,
                            onClearError = vm::clearLoginError
                        )
                    }
                    else -> {
                        MainAppShell(uiState = state, vm = vm, snackbarHostState = snackbarHostState)
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIncomingIntent(intent)
    }

    private fun handleIncomingIntent(intent: Intent?) {
        // Only non-blank data is forwarded, so intents without a data URI, such as a plain
        // launcher start, are ignored.
        val raw = intent?.data?.toString()
        if (!raw.isNullOrBlank()) {
            vm.handleScannedQrOrDeepLink(raw)
        }
    }

    private fun launchShareSheet(exported: DownloadedExportFile): Boolean {
        // runCatching turns any exception from getUriForFile or startActivity into a false result
        // rather than a crash.
        return runCatching {
            // The authority must match a FileProvider declared under "<packageName>.fileprovider",
            // and the file must lie in one of that provider's configured paths.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", exported.file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = exported.mimeType
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "Nhật ký Vận hành AlgaeSmart MES — ${exported.displayName}")
                // The read grant lets the chosen app open the content URI without any file
                // permission of its own.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "Mở hoặc Chia sẻ ${exported.displayName}"))
            true
        }.getOrDefault(false)
    }
}
