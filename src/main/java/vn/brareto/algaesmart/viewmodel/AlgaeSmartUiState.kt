/*
 * Holds, in one immutable value, everything a screen needs to draw the app: login and session
 * flags, display preferences, the active tab, loaded plant data with its refresh and offline
 * status, and per-screen selections, filters and sheet visibility. As a data class it compares by
 * every field, and a change is made by building a new instance with copy, so a holder of this
 * value sees each update as a whole new state. The defaults describe the first frame: a session
 * check is in progress, nobody is signed in, the app counts as online, and every data list and
 * snapshot is empty.
 */
package vn.brareto.algaesmart.viewmodel

import vn.brareto.algaesmart.data.AuthUser
import vn.brareto.algaesmart.data.CipLog
import vn.brareto.algaesmart.data.ExportFilterParams
import vn.brareto.algaesmart.data.ExportPreviewResponse
import vn.brareto.algaesmart.data.FontScalePreset
import vn.brareto.algaesmart.data.GenealogyRegistryResponse
import vn.brareto.algaesmart.data.InventoryItem
import vn.brareto.algaesmart.data.LotLineageDetailResponse
import vn.brareto.algaesmart.data.OfflineQueueEntry
import vn.brareto.algaesmart.data.ScadaUnit
import vn.brareto.algaesmart.data.SopDashboard
import vn.brareto.algaesmart.data.ThemeMode
import vn.brareto.algaesmart.data.TwinStateSnapshot

/**
 * The filters start as the string "ALL", and the SCADA view starts as "3D" at 100 percent shade
 * with fullscreen off. Every nullable field (the login error, the user, the step entry request,
 * the selected unit, the lineage detail, the export preview, the pending QR unit) starts as null,
 * and every sheet or scanner flag starts as false.
 */
data class AlgaeSmartUiState(
    val isAuthenticated: Boolean = false,
    val isDemoMode: Boolean = false,
    val isCheckingSession: Boolean = true,
    val isLoggingIn: Boolean = false,
    val loginError: String? = null,
    val user: AuthUser? = null,
    val serverUrl: String = "https://plant-server.example",
    val lastEmail: String = "",
    val themeMode: ThemeMode = ThemeMode.OUTDOOR_LIGHT,
    val fontPreset: FontScalePreset = FontScalePreset.NORMAL,
    val activeTab: MainTab = MainTab.PROCESS,
    val isRefreshing: Boolean = false,
    val isSubmitting: Boolean = false,
    val isOnline: Boolean = true,
    val isUsingCachedSnapshot: Boolean = false,
    val lastUpdatedLabel: String = "",
    val dashboard: SopDashboard = SopDashboard(),
    val twinState: TwinStateSnapshot = TwinStateSnapshot(),
    val genealogy: GenealogyRegistryResponse = GenealogyRegistryResponse(),
    val inventory: List<InventoryItem> = emptyList(),
    val cipLogs: List<CipLog> = emptyList(),
    val offlineQueue: List<OfflineQueueEntry> = emptyList(),
    val selectedStepId: String = "",
    val stepEntryRequest: StepEntryRequest? = null,
    val showQuickDailySheet: Boolean = false,
    val scadaViewMode: String = "3D",
    val scada3dEngine: String = "",
    val scadaShadePct: Int = 100,
    val showFullscreen3d: Boolean = false,
    val scadaFilter: String = "ALL",
    val selectedScadaUnit: ScadaUnit? = null,
    val showAlertsSheet: Boolean = false,
    val genealogyTierFilter: String = "ALL",
    val genealogyQuery: String = "",
    val selectedLineageDetail: LotLineageDetailResponse? = null,
    val isLoadingLineage: Boolean = false,
    val logSearchQuery: String = "",
    val logUnitFilter: String = "ALL",
    val showExportSheet: Boolean = false,
    val exportFilters: ExportFilterParams = ExportFilterParams(),
    val exportPreview: ExportPreviewResponse? = null,
    val isExporting: Boolean = false,
    val showQrScanner: Boolean = false,
    val pendingQrUnitId: String? = null,
)
