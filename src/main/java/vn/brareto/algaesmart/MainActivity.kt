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
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Assignment
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.ViewInAr
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import vn.brareto.algaesmart.data.DownloadedExportFile
import vn.brareto.algaesmart.data.ThemeMode
import vn.brareto.algaesmart.ui.components.DemoModeBanner
import vn.brareto.algaesmart.ui.components.OfflineSnapshotBanner
import vn.brareto.algaesmart.ui.screens.AlertsBottomSheet
import vn.brareto.algaesmart.ui.screens.ExportLogsBottomSheet
import vn.brareto.algaesmart.ui.screens.GenealogyDetailBottomSheet
import vn.brareto.algaesmart.ui.screens.GenealogyScreen
import vn.brareto.algaesmart.ui.screens.LogbookScreen
import vn.brareto.algaesmart.ui.screens.LoginScreen
import vn.brareto.algaesmart.ui.screens.MoreScreen
import vn.brareto.algaesmart.ui.screens.ProcessScreen
import vn.brareto.algaesmart.ui.screens.QrScannerDialog
import vn.brareto.algaesmart.ui.screens.QuickDailyBatchSheet
import vn.brareto.algaesmart.ui.screens.Scada3dFullscreenDialog
import vn.brareto.algaesmart.ui.screens.ScadaControlBottomSheet
import vn.brareto.algaesmart.ui.screens.ScadaScreen
import vn.brareto.algaesmart.ui.screens.StepEntryBottomSheet
import vn.brareto.algaesmart.ui.theme.AlgaeSmartTheme
import vn.brareto.algaesmart.ui.theme.LocalAlgaeColors
import vn.brareto.algaesmart.viewmodel.AlgaeSmartUiState
import vn.brareto.algaesmart.viewmodel.AlgaeSmartViewModel
import vn.brareto.algaesmart.viewmodel.MainTab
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
                            onToggleThemeMode = vm::toggleQuickTheme,
                            onLogin = vm::login,
                            onClearError = vm::clearLoginError,
                            onEnterDemo = vm::enterDemoMode
                        )
                    }
                    else -> {
                        MainAppShell(state = state, vm = vm, snackbarHostState = snackbarHostState)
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

/*
 * Builds the app's main screen: a scaffold with a status header, a five-tab bottom bar and a
 * content area, plus the sheets and dialogs that float over it. MainAppShell reads one
 * AlgaeSmartUiState snapshot and wires every user action to an AlgaeSmartViewModel method, so each
 * interaction goes from a callback into the view model and comes back only as a new state that
 * recomposes the tree. MainAppShellScaffold takes only state and lambdas and never touches the
 * view model, so it can be composed on its own. Each overlay is driven solely by a state field,
 * either a nullable value or a boolean flag, and its dismiss callback is what clears that field.
 */
/**
 * Joins state to view model actions. authToken is cached by remember and re-read only when
 * isAuthenticated or isDemoMode changes, so other state updates never call the getter again, and
 * ScadaScreen and the fullscreen 3D dialog always receive the same token value.
 */
@Composable
private fun MainAppShell(
    state: AlgaeSmartUiState,
    vm: AlgaeSmartViewModel,
    snackbarHostState: SnackbarHostState
) {
    // Re-read the WebView token whenever the session kind changes.
    val authToken = remember(state.isAuthenticated, state.isDemoMode) { vm.getAuthTokenForWebView() }

    // The scaffold receives only the header and tab callbacks it needs; the trailing lambda
    // becomes its content slot.
    MainAppShellScaffold(
        state = state,
        snackbarHostState = snackbarHostState,
        onSelectTab = vm::selectTab,
        onOpenQr = { vm.setShowQrScanner(true) },
        onToggleTheme = vm::toggleQuickTheme,
        onRefresh = vm::refreshAll,
        onExitDemo = vm::exitDemoMode
    ) {
        // Exactly one screen is composed for the active tab, so switching tabs drops the previous
        // screen from composition along with any state it remembered locally.
        when (state.activeTab) {
            // The StepEntryBottomSheet below appears whenever state.stepEntryRequest is non-null.
            MainTab.PROCESS -> ProcessScreen(
                state = state,
                onSelectStep = vm::selectStep,
                onOpenStepEntry = vm::openStepEntry,
                onOpenQuickDaily = { vm.setShowQuickDaily(true) },
                onOpenLineage = vm::openLotLineage,
                onRefresh = vm::refreshAll,
                onSyncOffline = vm::syncOfflineQueueNow
            )

            MainTab.SCADA -> {
                // openScadaUnit is called with a unit here and with null by the control sheet's
                // dismiss, so the one method both opens and closes that sheet.
                ScadaScreen(
                    state = state,
                    authToken = authToken,
                    onSelectScadaUiMode = vm::setScadaViewMode,
                    onSelectScadaZone = vm::setScadaFilter,
                    onOpenAlerts = { vm.setShowAlerts(true) },
                    onOpenFullscreen3d = { vm.setShowFullscreen3d(true) },
                    onOpenScadaControl = vm::openScadaUnit,
                    onRefresh = vm::refreshAll,
                    onSetScada3dEngine = vm::setScada3dEngine,
                    onShadeChanged = vm::setScadaShadePct
                )
            }

            // openLotLineage is shared with the detail sheet's parent-lot action, so walking up a
            // lineage reuses the same entry point.
            MainTab.GENEALOGY -> GenealogyScreen(
                state = state,
                onFilterChange = vm::setGenealogyFilter,
                onOpenLot = vm::openLotLineage
            )

            MainTab.LOGBOOK -> {
                // openExportSheet is called with no lot code here, unlike the lineage sheet, which
                // passes one.
                LogbookScreen(
                    state = state,
                    onFilterChange = vm::setLogFilters,
                    onOpenExport = { vm.openExportSheet() },
                    onOpenLot = vm::openLotLineage,
                    onSyncOffline = vm::syncOfflineQueueNow,
                    onDeleteOffline = vm::deleteOfflineEntry,
                )
            }

            MainTab.MORE -> {
                // onOpenQr shows the same scanner dialog as the header's QR button.
                MoreScreen(
                    state = state,
                    onOpenQr = { vm.setShowQrScanner(true) },
                    onSetThemeMode = vm::setThemeMode,
                    onSetFontPreset = vm::setFontPreset,
                    onUpdateServerUrl = vm::updateServerUrl,
                    onAdjustInventory = vm::adjustInventory,
                    onLogout = vm::logout
                )
            }
        }
    }

    // Shown while stepEntryRequest is non-null. isSubmitting is the one flag shared by every
    // submitting sheet, so a submit in progress anywhere disables them all.
    state.stepEntryRequest?.let { request ->
        StepEntryBottomSheet(
            request = request,
            lipidRuns = state.dashboard.lipidRuns,
            workflowSteps = state.dashboard.workflowSteps,
            twinUnits = state.twinState.units,
            isSubmitting = state.isSubmitting,
            onDismiss = vm::dismissStepEntry,
            onOpenLotLineage = vm::openLotLineage,
            onSubmit = vm::submitStepAction
        )
    }
    // Dismissing clears the flag through setShowQuickDaily(false); submission goes through a
    // separate view model method.
    if (state.showQuickDailySheet) {
        QuickDailyBatchSheet(
            batches = state.dashboard.quickDailyUnits,
            isSubmitting = state.isSubmitting,
            onDismiss = { vm.setShowQuickDaily(false) },
            onSubmit = vm::submitQuickDailyBatch
        )
    }
    // canControl is true only when a user is present and canControlScada is exactly true; a null
    // user yields false.
    state.selectedScadaUnit?.let { unit ->
        ScadaControlBottomSheet(
            unit = unit,
            canControl = state.user?.canControlScada == true,
            isSubmitting = state.isSubmitting,
            onDismiss = { vm.openScadaUnit(null) },
            onSendOverride = vm::sendScadaOverride,
            onToggleEmergencyStop = vm::toggleScadaStop
        )
    }
    // Lists state.twinState.alerts; acknowledging is delegated to the view model, and this sheet
    // holds no copy of its own.
    if (state.showAlertsSheet) {
        AlertsBottomSheet(
            alerts = state.twinState.alerts,
            onDismiss = { vm.setShowAlerts(false) },
            onAcknowledgeAlert = vm::acknowledgeAlert
        )
    }
    // Gets the token remembered above. Focus selection inside the dialog calls the same
    // openScadaUnit used by the SCADA tab.
    if (state.showFullscreen3d) {
        Scada3dFullscreenDialog(
            state = state,
            authToken = authToken,
            onDismiss = { vm.setShowFullscreen3d(false) },
            onSelectUnitForControl = vm::openScadaUnit,
            onShadeChanged = vm::setScadaShadePct,
            onSelect3dEngine = vm::setScada3dEngine
        )
    }
    // Export first dismisses the lineage detail and then opens the export sheet filtered to that
    // lot code, so the two sheets are never shown stacked.
    state.selectedLineageDetail?.let { detail ->
        GenealogyDetailBottomSheet(
            detail = detail,
            onDismiss = vm::dismissLotLineage,
            onNavigateLot = vm::openLotLineage,
            onExportLotDossier = { lotCode ->
                vm.dismissLotLineage()
                vm.openExportSheet(lotCode)
            }
        )
    }
    // Filters, preview and isExporting all come from state; changing a filter sends it to
    // updateExportFilters, and the sheet keeps no filter state itself.
    if (state.showExportSheet) {
        ExportLogsBottomSheet(
            filters = state.exportFilters,
            preview = state.exportPreview,
            isExporting = state.isExporting,
            onUpdateFilters = vm::updateExportFilters,
            onExportFormat = vm::exportLogs,
            onDismiss = vm::dismissExportSheet
        )
    }
    // Scanned text, whether a QR payload or a deep link, goes to one handler, and the station list
    // from the dashboard is passed in with it.
    if (state.showQrScanner) {
        QrScannerDialog(
            stations = state.dashboard.stations,
            onScanned = vm::handleScannedQrOrDeepLink,
            onDismiss = { vm.setShowQrScanner(false) }
        )
    }
}

/**
 * Stateless frame: it reads state only for display and reports taps through the given lambdas,
 * hosting the caller's content below the header and above the tab bar.
 */
@Composable
fun MainAppShellScaffold(
    state: AlgaeSmartUiState,
    snackbarHostState: SnackbarHostState,
    onSelectTab: (MainTab) -> Unit,
    onOpenQr: () -> Unit,
    onToggleTheme: () -> Unit,
    onRefresh: () -> Unit,
    onExitDemo: () -> Unit,
    content: @Composable () -> Unit
) {
    // App-specific color set supplied through a composition local; every color in this frame comes
    // from it rather than from MaterialTheme.
    val c = LocalAlgaeColors.current

    Scaffold(
        topBar = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(c.cardBg)
                    .statusBarsPadding()
            ) {
                // Header row: the logo and title block on the left and the action buttons on the
                // right, pushed apart by SpaceBetween.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // weight(1f) gives the title block only the width the buttons leave, so a long
                    // title ellipsizes instead of pushing the buttons off screen.
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        // Cropped to the 34dp rounded square, with a border drawn on the same 9dp
                        // shape.
                        Image(
                            painter = painterResource(R.drawable.ic_algaesmart_logo),
                            contentDescription = "AlgaeSmart MES",
                            modifier = Modifier
                                .size(34.dp)
                                .clip(RoundedCornerShape(9.dp))
                                .border(1.dp, c.emeraldBorder, RoundedCornerShape(9.dp)),
                            contentScale = ContentScale.Crop
                        )
                        Spacer(Modifier.width(9.dp))
                        Column {
                            Text(
                                "AlgaeSmart",
                                color = c.textPrimary,
                                fontWeight = FontWeight.ExtraBold,
                                style = MaterialTheme.typography.titleMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // Status line precedence: demo mode wins, then offline, then online.
                            // For example, demo mode while offline still shows the demo label. A
                            // blank lastUpdatedLabel falls back to "Live".
                            Text(
                                when {
                                    state.isDemoMode -> "● Xem trước Demo"
                                    !state.isOnline -> "● Ngoại tuyến"
                                    else -> "● Trực tuyến · ${state.lastUpdatedLabel.ifBlank { "Live" }}"
                                },
                                color = when {
                                    // Colour conditions follow the same order as the text: amber
                                    // for demo, danger for offline, emerald otherwise.
                                    state.isDemoMode -> c.amberFg
                                    !state.isOnline -> c.dangerFg
                                    else -> c.emeraldFg
                                },
                                style = MaterialTheme.typography.labelSmall,
                                maxLines = 1
                            )
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = onToggleTheme, modifier = Modifier.size(48.dp)) {
                            // Shows the icon of the other mode: a moon while in OUTDOOR_LIGHT and
                            // a sun for any other ThemeMode value.
                            Icon(
                                imageVector = if (state.themeMode == ThemeMode.OUTDOOR_LIGHT) Icons.Rounded.DarkMode else Icons.Rounded.WbSunny,
                                contentDescription = "Đổi giao diện Sáng / Tối",
                                tint = c.textPrimary
                            )
                        }
                        IconButton(onClick = onRefresh, modifier = Modifier.size(48.dp)) {
                            // While isRefreshing is true, an 18dp spinner replaces the icon; the
                            // button keeps its 48dp size, so the header does not shift.
                            if (state.isRefreshing) {
                                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                            } else {
                                Icon(Icons.Rounded.Refresh, contentDescription = "Làm mới dữ liệu", tint = c.textPrimary)
                            }
                        }
                        // heightIn(min = 48.dp) lines this button up with the 48dp icon buttons
                        // beside it.
                        FilledTonalButton(
                            onClick = onOpenQr,
                            modifier = Modifier.heightIn(min = 48.dp),
                            shape = RoundedCornerShape(12.dp),
                            contentPadding = PaddingValues(horizontal = 10.dp)
                        ) {
                            // The "QR" text next to the icon already labels the button, so the
                            // icon has no contentDescription.
                            Icon(Icons.Rounded.QrCodeScanner, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("QR")
                        }
                    }
                }
                // The divider uses the card border colour at 55% alpha.
                HorizontalDivider(color = c.cardBorder.copy(alpha = 0.55f))
            }
        },
        bottomBar = {
            NavigationBar(containerColor = c.cardBg) {
                // List order sets the order of the bar items, and each label doubles as the icon's
                // contentDescription.
                val tabs = listOf(
                    Triple(MainTab.PROCESS, Icons.AutoMirrored.Rounded.Assignment, "Quy trình"),
                    Triple(MainTab.SCADA, Icons.Rounded.ViewInAr, "SCADA 3D"),
                    Triple(MainTab.GENEALOGY, Icons.Rounded.AccountTree, "Nguồn gốc"),
                    Triple(MainTab.LOGBOOK, Icons.AutoMirrored.Rounded.MenuBook, "Nhật ký"),
                    Triple(MainTab.MORE, Icons.Rounded.Tune, "Khác")
                )
                // An item is highlighted when its tab equals state.activeTab; a tap only reports
                // the tab and leaves the change to the caller.
                tabs.forEach { (tab, icon, label) ->
                    NavigationBarItem(
                        selected = state.activeTab == tab,
                        onClick = { onSelectTab(tab) },
                        icon = { Icon(icon, contentDescription = label) },
                        label = {
                            Text(
                                label,
                                style = MaterialTheme.typography.labelSmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState, snackbar = { Snackbar(it) }) },
        containerColor = c.canvas
    ) { innerPadding ->
        Column(Modifier.fillMaxSize().padding(innerPadding)) {
            // Both banners can show at once, stacked above the content; only the demo banner
            // offers an action, exiting demo mode.
            if (state.isDemoMode) DemoModeBanner(onExitDemo)
            if (state.isUsingCachedSnapshot) OfflineSnapshotBanner(state.lastUpdatedLabel)
            // weight(1f) gives the tab content all the height left below any banners, starting at
            // the top-left.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { content() }
        }
    }
}
