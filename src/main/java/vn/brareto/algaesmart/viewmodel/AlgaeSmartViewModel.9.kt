/*
 * Keeps the SCADA screen state in one MutableStateFlow and changes it through small setters and
 * two command methods. Each setter copies the current state with a single field changed. The
 * commands work in one of two ways: in demo mode they edit the in-memory twin units directly, and
 * otherwise they call the API in a coroutine, then emit a message and call refreshAll when the
 * call succeeds. A failure with status 401 goes to handleApiError, and any other failure becomes
 * an error message.
 */
package vn.brareto.algaesmart.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import vn.brareto.algaesmart.data.AlgaeSmartApi
import vn.brareto.algaesmart.data.ApiException
import vn.brareto.algaesmart.data.MesDomainRules
import vn.brareto.algaesmart.data.ScadaUnit

class AlgaeSmartViewModel(application: Application) : AndroidViewModel(application) {

    private val api: AlgaeSmartApi
    /**
     * Every method writes this flow through update, which applies each change as an atomic copy of
     * the whole state.
     */
    private val _uiState: MutableStateFlow<AlgaeSmartUiState>

    /** Chuyển engine 3D SCADA */
    fun setScada3dEngine(engine: String) {
        _uiState.update { it.copy(scada3dEngine = engine) }
    }

    /** Điều chỉnh độ che bóng lưới */
    fun setScadaShadePct(pct: Int) {
        // Clamps the value to the 0..100 range, so 130 becomes 100 and -5 becomes 0.
        val safePct = pct.coerceIn(0, 100)
        _uiState.update { it.copy(scadaShadePct = safePct) }
        
        // Values near either end are reported as fully drawn or fully retracted. For example, 97
        // gives the 100% text, 3 gives the 0% text, and 60 reports 60%.
        val statusText = when {
            safePct >= 95 -> "🕸️ Đã kéo lưới lan che nắng 100% khu VPBR & HPBR"
            safePct <= 5 -> "☀️ Đã thu gọn lưới lan che nắng (0%)"
            else -> "🕸️ Đã chỉnh độ phủ lưới lan PBR: $safePct%"
        }
        emitMsg(statusText)
    }

    /** Bật/tắt chế độ toàn màn hình 3D */
    fun setShowFullscreen3d(show: Boolean) {
        _uiState.update { it.copy(showFullscreen3d = show) }
    }

    /** Đổi bộ lọc system SCADA */
    fun setScadaFilter(filter: String) {
        _uiState.update { it.copy(scadaFilter = filter) }
    }

    /** Chọn khối SCADA để xem chi tiết */
    fun openScadaUnit(unit: ScadaUnit?) {
        _uiState.update { it.copy(selectedScadaUnit = unit) }
    }

    /** Bật/tắt hiển thị cảnh báo */
    fun setShowAlerts(show: Boolean) {
        _uiState.update { it.copy(showAlerts = show) }
    }

    /** Gửi lệnh điều khiển SCADA xuống hệ thống */
    fun sendScadaOverride(systemId: String, device: String?, value: Double?, mode: String?) {
        // In demo mode the override changes only the local twin state and never reaches the
        // network.
        if (_uiState.value.isDemoMode) {
            _uiState.update { current ->
                val unit = current.twinState.units[systemId] ?: return@update current
                // A field takes the new value only when device names it and value is non-null.
                // rpmOrFlow matches against the unit's own primaryActuator name. Values are
                // truncated, so 42.9 becomes 42.
                val nextActuators = unit.actuators.copy(
                    co2Percent = if (device == "V-CO2" && value != null) value.toInt() else unit.actuators.co2Percent,
                    rpmOrFlow = if (device == unit.primaryActuator && value != null) value.toInt() else unit.actuators.rpmOrFlow,
                    chillerPercent = if (device == "Chiller" && value != null) value.toInt() else unit.actuators.chillerPercent
                )
                // A null mode keeps the unit's current mode.
                val nextUnit = unit.copy(
                    actuators = nextActuators,
                    mode = mode ?: unit.mode
                )
                // Adding the pair replaces the entry under the same key. Setting selectedScadaUnit
                // makes the detail view show the edited unit.
                current.copy(
                    twinState = current.twinState.copy(
                        units = current.twinState.units + (systemId to nextUnit)
                    ),
                    selectedScadaUnit = nextUnit
                )
            }
            emitMsg("✓ [Demo] Đã gửi lệnh SCADA đến ${MesDomainRules.friendlyStationName(systemId)}")
            return
        }

        viewModelScope.launch {
            // The loading flag is raised before the call and cleared in both the success and
            // failure branches.
            _uiState.update { it.copy(isLoadingData = true) }
            runCatching {
                api.controlOverride(systemId, device, value, mode)
            }.onSuccess { res ->
                _uiState.update { it.copy(isLoadingData = false) }
                if (res.ok) {
                    emitMsg("✓ Đã áp dụng lệnh SCADA cho ${MesDomainRules.friendlyStationName(systemId)}")
                    refreshAll()
                } else {
                    // When the server returns a blank error, a default rejection text is shown
                    // instead.
                    emitMsg(res.error.ifBlank { "Lệnh điều khiển SCADA không được chấp nhận." }, isError = true)
                }
            }.onFailure { err ->
                _uiState.update { it.copy(isLoadingData = false) }
                // Only a 401 ApiException is passed to handleApiError. Every other failure shows
                // its message, or a default text when the message is null.
                if (err is ApiException && err.statusCode == 401) handleApiError(err, false)
                else emitMsg(err.message ?: "Không thể gửi lệnh SCADA.", isError = true)
            }
        }
    }

    /** Bật/tắt dừng khẩn cấp/chạy lại */
    fun toggleScadaStop(systemId: String, stopped: Boolean) {
        if (_uiState.value.isDemoMode) {
            _uiState.update { current ->
                val unit = current.twinState.units[systemId] ?: return@update current
                // The status follows the flag: STOPPED when stopped, OPTIMAL when restarted.
                val nextUnit = unit.copy(isStopped = stopped, status = if (stopped) "STOPPED" else "OPTIMAL")
                current.copy(
                    twinState = current.twinState.copy(
                        units = current.twinState.units + (systemId to nextUnit)
                    ),
                    selectedScadaUnit = nextUnit
                )
            }
            val name = MesDomainRules.friendlyStationName(systemId)
            val msg = if (stopped) "⏹ [Demo] Đã dừng khẩn cấp $name" else "▶ [Demo] Đã chạy lại $name"
            emitMsg(msg)
            return
        }

        viewModelScope.launch {
            // Unlike sendScadaOverride, this path never touches the loading flag.
            runCatching { api.controlStop(systemId, stopped) }
                .onSuccess { res ->
                    if (res.ok) {
                        val s = if (stopped) "⏹ Đã dừng hệ thống" else "▶ Đã khởi chạy lại"
                        emitMsg("$s ${MesDomainRules.friendlyStationName(systemId)}")
                        refreshAll()
                    } else {
                        emitMsg(res.error.ifBlank { "Thao tác dừng/chạy thất bại." }, isError = true)
                    }
                }
                .onFailure { err ->
                    if (err is ApiException && err.statusCode == 401) handleApiError(err, false)
                    else emitMsg(err.message ?: "Thao tác dừng/chạy thất bại.", isError = true)
                }
        }
    }

}
