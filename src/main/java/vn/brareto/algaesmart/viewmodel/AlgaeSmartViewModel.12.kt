/*
 * Holds all screen state in one StateFlow and sends one-off UI events (share requests, messages)
 * through a SharedFlow. Export and inventory actions branch on flags in the current state: demo or
 * offline work is done locally on that state, while online work calls the api inside
 * viewModelScope. A QR scan or deep link is parsed into a station id. The id is either routed to
 * at once or kept in pendingQrUnitId until workflow steps are loaded, when handlePendingQrIfAny
 * uses it.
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
import kotlinx.coroutines.withContext
import vn.brareto.algaesmart.data.AlgaeSmartApi
import vn.brareto.algaesmart.data.ApiException
import vn.brareto.algaesmart.data.MesDomainRules

class AlgaeSmartViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The Application must be an AlgaeSmartApplication, or this cast throws when the ViewModel is
     * built.
     */
    private val api: AlgaeSmartApi = (application as AlgaeSmartApplication).api

    private val _uiState = MutableStateFlow(AlgaeSmartUiState())

    /**
     * With no replay, events sent while nothing collects are dropped. Once 8 undelivered events
     * are buffered, tryEmit returns false and the event is lost.
     */
    private val _events = MutableSharedFlow<UiEvent>(extraBufferCapacity = 8)

    // ═══ Export / Download / Open / Share ════════════════════════════════
    fun exportLogs(format: String) {
        // The state is read once here. The coroutine below then uses this snapshot's filters and
        // flags even if the state changes while it runs.
        val state = _uiState.value
        val filter = state.exportFilters

        // Demo hoặc ngoại tuyến: lọc cục bộ + xuất file ngay, không gọi mạng
        if (state.isDemoMode || !state.isOnline) {
            viewModelScope.launch {
                _uiState.update { it.copy(isExporting = true) }
                val filtered = filterLogsLocally(state.dashboard.fieldLogs, filter)
                // Only the file writing runs on the IO dispatcher; the filtering above stays on
                // the calling dispatcher.
                val file = withContext(Dispatchers.IO) { exportLogsFile(format, filtered) }
                _uiState.update { it.copy(isExporting = false) }
                _events.tryEmit(UiEvent.ShareExport(file))
                // When both flags are set, the demo tag wins.
                val demoTag = if (state.isDemoMode) "[Demo]" else "[Ngoại tuyến]"
                emitMsg("✓ $demoTag Đã xuất ${file.displayName} (${filtered.size} dòng) — Chọn ứng dụng chia sẻ.", false)
            }
            return
        }

        // Trực tuyến: tải file xuất từ máy chủ rồi gửi sự kiện chia sẻ cho UI
        viewModelScope.launch {
            _uiState.update { it.copy(isExporting = true) }
            runCatching { api.downloadExportFile(format, filter) }
                .onSuccess { file ->
                    _uiState.update { it.copy(isExporting = false) }
                    _events.tryEmit(UiEvent.ShareExport(file))
                    emitMsg("✓ Đã tải ${file.displayName} — Chọn ứng dụng để Mở hoặc Chia sẻ.", false)
                }
                .onFailure {
                    _uiState.update { it.copy(isExporting = false) }
                    // Only a 401 ApiException goes to handleApiError. Any other failure shows its
                    // message, or a fallback text when the message is null.
                    if (it is ApiException && it.statusCode == 401) handleApiError(it, false)
                    else emitMsg(it.message ?: "Xuất tệp thất bại.", true)
                }
        }
    }

    // ═══ Inventory ════════════════════════════════════════════════════════
    fun adjustInventory(itemId: Int, delta: Double) {
        if (_uiState.value.isDemoMode) {
            _uiState.update { s ->
                s.copy(inventory = s.inventory.map {
                    if (it.id != itemId) return@map it
                    // Stock is clamped at zero. For example, stock 3 with delta -5 gives 0, and
                    // isLow is then true whenever minThreshold is above 0.
                    val newQty = (it.stockQty + delta).coerceAtLeast(0.0)
                    it.copy(stockQty = newQty, isLow = newQty < it.minThreshold)
                })
            }
            // toInt truncates, so a delta of 2.7 shows "+2" and -0.5 shows "0".
            emitMsg("✓ [Demo] Đã cập nhật tồn kho (${if (delta > 0) "+${delta.toInt()}" else "${delta.toInt()}"})", false)
            return
        }
        viewModelScope.launch {
            runCatching { api.updateInventory(itemId, delta) }.onSuccess {
                emitMsg("✓ Đã cập nhật tồn kho thành công", false)
                // After a server update the data is reloaded through refreshAll rather than
                // patched locally.
                refreshAll()
            }.onFailure { emitMsg(it.message ?: "Cập nhật kho thất bại.", true) }
        }
    }

    // ═══ QR Deep Link ════════════════════════════════════════════════════
    fun setShowQrScanner(show: Boolean) {
        _uiState.update { it.copy(showQrScanner = show) }
    }

    /**
     * Xử lý giá trị quét từ mã QR hoặc deep link; trả về false nếu không nhận ra trạm.
     */
    fun handleScannedQrOrDeepLink(rawValue: String?): Boolean {
        val id = MesDomainRules.parseStationIdFromQr(rawValue)
        if (id == null) {
            // At most 36 characters of the scanned text are echoed back; a null value shows
            // nothing.
            emitMsg("Mã QR không thuộc trạm trại tạo: ${rawValue?.take(36) ?: ""}", true)
            return false
        }
        _uiState.update { it.copy(showQrScanner = false) }
        // Routing happens only when logged in and steps are loaded. Otherwise the id is stored,
        // replacing any earlier pending one.
        if (_uiState.value.isAuthenticated && _uiState.value.dashboard.workflowSteps.isNotEmpty()) {
            routeToStation(id)
        } else {
            _uiState.update { it.copy(pendingQrUnitId = id) }
        }
        return true
    }

    private fun handlePendingQrIfAny() {
        val id = _uiState.value.pendingQrUnitId ?: return
        if (_uiState.value.dashboard.workflowSteps.isEmpty()) return
        // The pending id is cleared before routing, so it is used only once. Unlike the check
        // above, this path does not look at isAuthenticated.
        _uiState.update { it.copy(pendingQrUnitId = null) }
        routeToStation(id)
    }

}
