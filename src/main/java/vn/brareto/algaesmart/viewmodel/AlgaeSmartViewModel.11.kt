/*
 * Drives the export sheet: opening it seeds filters from a lot code and unit and fetches a
 * preview, and later filter edits schedule a debounced refresh. All state lives in one
 * MutableStateFlow that every method rewrites through update with copy. Each refresh reads the
 * demo and online flags from that state to choose between counting cached field logs locally and
 * calling the export preview API. csvCell and htmlEscape quote text for CSV and HTML output.
 */
package vn.brareto.algaesmart.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import vn.brareto.algaesmart.data.AlgaeSmartApi
import vn.brareto.algaesmart.data.ApiException
import vn.brareto.algaesmart.data.ExportFilterParams
import vn.brareto.algaesmart.data.ExportPreviewResponse
import vn.brareto.algaesmart.data.FieldLog

class AlgaeSmartViewModel(application: Application) : AndroidViewModel(application) {
    private val api = AlgaeSmartApi(application)

    private val _uiState = MutableStateFlow(AlgaeSmartUiState())
    /**
     * Holds the pending debounced refresh so the next filter edit can cancel it.
     */
    private var exportPreviewJob: Job? = null

    fun openExportSheet(prefillLotCode: String, prefillUnitId: String) {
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
                success = true,
                rowCount = filtered.size,
                phWarningCount = filtered.count { it.phDrift?.let { drift -> abs(drift) > 0.25 } == true },
                criticalCount = filtered.count { it.morphologyStatus != "NORMAL" },
                totalFreshKg = filtered.sumOf { it.freshKg ?: 0.0 },
                totalDryKg = filtered.sumOf { it.dryKg ?: 0.0 },
                message = "${filtered.size} dòng nhật ký khớp bộ lọc"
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

    private fun csvCell(raw: String): String {
        // Doubles inner quotes, so a"b becomes "a""b".
        return "\"" + raw.replace("\"", "\"\"") + "\""
    }

    private fun htmlEscape(raw: String): String {
        // Ampersands are replaced first so the entities added afterwards are not escaped a second
        // time.
        return raw
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
    }

}
