/*
 * Handles user actions for alerts, genealogy search, lot lineage and log filters by writing into
 * the shared _uiState flow. In demo mode, actions change state locally or use DemoDataProvider and
 * make no network call. Otherwise they launch coroutines in viewModelScope that call api, then
 * copy the result into state or report failure through emitMsg. Genealogy search is debounced
 * through one held Job.
 */
package vn.brareto.algaesmart.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import vn.brareto.algaesmart.data.AlgaeSmartApi
import vn.brareto.algaesmart.data.DemoDataProvider

// This file shows part 10 of 13 of AlgaeSmartViewModel. This part holds the
// actions for alerts, genealogy search and filters, lot lineage, and log filters.
//
// Members of the class declared in other parts that this code uses:
//   fun refreshAll()
//   fun openExportSheet(prefillLotCode: String = "", prefillUnitId: String = "")
//   private fun emitMsg(msg: String, isError: Boolean)  (isError has a default)
class AlgaeSmartViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Shared by every live-mode path in this class.
     */
    private val api = AlgaeSmartApi()

    /**
     * Each write goes through update, which reapplies the copy if another coroutine changed the
     * state at the same moment, so parallel results don't overwrite each other.
     */
    private val _uiState = MutableStateFlow(AlgaeSmartUiState())

    /* ------------------------------------------------------------------ */
    /*  Alerts and genealogy                                                */
    /* ------------------------------------------------------------------ */

    fun acknowledgeAlert(alertId: Int) {
        // Demo alerts are marked acknowledged in memory by setting acknowledged to 1 on the
        // matching id.
        if (_uiState.value.isDemoMode) {
            _uiState.update { state ->
                state.copy(
                    twinState = state.twinState.copy(
                        alerts = state.twinState.alerts.map {
                            if (it.id == alertId) it.copy(acknowledged = 1) else it
                        }
                    )
                )
            }
            emitMsg("✓ Đã xác nhận cảnh báo #$alertId")
            return
        }
        viewModelScope.launch {
            // The state is reloaded through refreshAll only after the server accepts the call. On
            // failure the fallback text is shown when the exception has no message.
            runCatching { api.acknowledgeAlert(alertId) }
                .onSuccess {
                    emitMsg("✓ Đã xác nhận cảnh báo #$alertId")
                    refreshAll()
                }
                .onFailure { e ->
                    emitMsg(e.message ?: "Không thể xác nhận cảnh báo.", isError = true)
                }
        }
    }

    /**
     * Holds the pending delayed search so that a newer filter change can cancel it.
     */
    private var genealogySearchJob: Job? = null

    fun setGenealogyFilter(tier: String, query: String) {
        _uiState.update { it.copy(genealogyTierFilter = tier, genealogyQuery = query) }
        // Cancelling the old job means that typing "a" and then "ab" within 300 ms runs only one
        // fetch, for "ab".
        genealogySearchJob?.cancel()
        genealogySearchJob = viewModelScope.launch {
            delay(300) // debounce 300 ms
            refreshGenealogy()
        }
    }

    fun refreshGenealogy() {
        // The filters are read here, before launch, and failures are dropped without a message.
        val st = _uiState.value
        if (st.isDemoMode) return
        viewModelScope.launch {
            runCatching { api.fetchGenealogy(st.genealogyTierFilter, st.genealogyQuery) }
                .onSuccess { resp -> _uiState.update { it.copy(genealogyResponse = resp) } }
        }
    }

    fun openLotLineage(lotCode: String) {
        // A blank lot code does nothing, including in demo mode.
        if (lotCode.isBlank()) return
        if (_uiState.value.isDemoMode) {
            _uiState.update { it.copy(lotLineageDetail = DemoDataProvider.demoLineageDetail(lotCode)) }
            return
        }
        viewModelScope.launch {
            // The loading flag is set before the request and cleared on both success and failure.
            _uiState.update { it.copy(lotLineageLoading = true) }
            runCatching { api.fetchLotLineage(lotCode) }
                .onSuccess { detail ->
                    _uiState.update { it.copy(lotLineageLoading = false, lotLineageDetail = detail) }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(lotLineageLoading = false) }
                    emitMsg(e.message ?: "Không tìm thấy phả hệ cho mã lô $lotCode.", isError = true)
                }
        }
    }

    fun dismissLotLineage() {
        _uiState.update { it.copy(lotLineageDetail = null) }
    }

    /* ------------------------------------------------------------------ */
    /*  Log filters                                                         */
    /* ------------------------------------------------------------------ */

    fun setLogFilters(query: String, unitId: String) {
        // This only stores the filters; no fetch starts here.
        _uiState.update { it.copy(logQuery = query, logUnitId = unitId) }
    }

}
