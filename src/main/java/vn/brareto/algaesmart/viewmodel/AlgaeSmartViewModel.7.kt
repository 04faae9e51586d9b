/*
 * Holds the screen's state in one MutableStateFlow and sends a batch of quick daily entries down
 * one of three paths. Every entry is first stamped with a single shared timestamp. In demo mode
 * the entries become local FieldLog rows. Otherwise they are posted through the API, and if the
 * network is unreachable each entry is added to the offline queue in state and, outside demo mode,
 * written through SecureStorage on the IO dispatcher.
 */
package vn.brareto.algaesmart.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import vn.brareto.algaesmart.data.AlgaeSmartApi
import vn.brareto.algaesmart.data.ApiException
import vn.brareto.algaesmart.data.FieldLog
import vn.brareto.algaesmart.data.MesDomainRules
import vn.brareto.algaesmart.data.OfflineQueueEntry
import vn.brareto.algaesmart.data.SecureStorage
import java.util.UUID

class AlgaeSmartViewModel(application: Application) : AndroidViewModel(application) {

    private val storage = SecureStorage(application)
    /**
     * The API client is given the same SecureStorage instance that the view model uses for the
     * offline queue.
     */
    private val api = AlgaeSmartApi(storage)

    private val _uiState = MutableStateFlow(AlgaeSmartUiState())

    /**
     * Saves a batch of quick daily entries: in demo mode they are added locally, otherwise they are
     * sent to the server and queued offline when the network is unreachable.
     */
    fun submitQuickDailyBatch(entries: List<JsonObject>) {
        // An empty batch stops here, with no change to state and no network call.
        if (entries.isEmpty()) {
            emitMsg("Chưa nhập OD680 hoặc pH cho bể nào.", isError = true)
            return
        }

        val state = _uiState.value
        // The timestamp is computed once, so every entry in the batch, and every queue record made
        // from it, carries the same logged_at.
        val nowIsoStr = nowIsoStr()

        // Inject local timestamps into the batch array elements
        val stampedEntries = entries.map { entry ->
            buildJsonObject {
                // The keys are copied first and logged_at is put last, so any logged_at already in
                // an entry is replaced.
                entry.forEach { (k, v) -> put(k, v) }
                put("logged_at", JsonPrimitive(nowIsoStr))
            }
        }

        if (state.isDemoMode) {
            val newLogs = stampedEntries.mapIndexed { idx, entry ->
                val targetUnitId = entry["unit_id"]?.jsonPrimitive?.contentOrNull ?: ""
                // A unit id with the TR_80L_ prefix, such as TR_80L_01, gets LIPID_CHECK. Any
                // other id, including the empty string used when unit_id is missing, gets
                // DAILY_CHECK.
                val inferredLogKind = if (targetUnitId.startsWith("TR_80L_")) "LIPID_CHECK" else "DAILY_CHECK"
                // Ids count up from 100 plus the current number of logs. With 5 existing logs and
                // 3 entries, the ids are 105, 106 and 107.
                FieldLog(
                    id = 100 + idx + state.dashboard.fieldLogs.size,
                    unitId = targetUnitId,
                    batchId = "B6",
                    logKind = inferredLogKind,
                    stationName = "Nhập nhanh hằng ngày — ${MesDomainRules.friendlyStationName(targetUnitId)}",
                    od680 = entry["od_680"]?.jsonPrimitive?.doubleOrNull,
                    handPh = entry["hand_ph"]?.jsonPrimitive?.doubleOrNull,
                    operatorName = state.user?.displayName ?: "Demo Operator",
                    notes = entry["notes"]?.jsonPrimitive?.contentOrNull ?: "",
                    loggedAt = nowIsoStr
                )
            }
            // The new logs are placed before the old ones, so the newest appear first, and
            // doneToday grows by the batch size.
            _uiState.update { current ->
                current.copy(
                    dashboard = current.dashboard.copy(
                        fieldLogs = newLogs + current.dashboard.fieldLogs,
                        summary = current.dashboard.summary.copy(
                            doneToday = current.dashboard.summary.doneToday + entries.size
                        )
                    ),
                    showQuickDailySheet = false
                )
            }
            emitMsg("✓ [Demo] Đã lưu nhanh nhật ký cho ${entries.size} bể/trụ!")
            return
        }

        viewModelScope.launch {
            // isBusy is set before the call and cleared on both the success and the failure path.
            _uiState.update { it.copy(isBusy = true) }
            val result = runCatching { api.submitQuickDailyBatch(stampedEntries) }

            result.onSuccess { resp ->
                _uiState.update { it.copy(isBusy = false, isOnline = true) }
                // Any server reply marks the app online, even a rejection. A blank error text
                // falls back to the default message, and the sheet stays open.
                if (!resp.ok) { emitMsg(resp.error.ifBlank { "Lưu bảng nhập nhanh thất bại." }, isError = true); return@launch }
                _uiState.update { it.copy(showQuickDailySheet = false) }
                // The server's savedCount is shown when it is positive. Otherwise the batch size
                // is shown, so a savedCount of 0 with 4 entries shows 4.
                emitMsg("✓ Đã lưu nhanh ${resp.savedCount.takeIf { it > 0 } ?: stampedEntries.size} bể/trụ thành công!")
                refreshAll()
            }.onFailure { err ->
                _uiState.update { it.copy(isBusy = false) }
                // A 401 goes to handleApiError and a network error goes to the offline queue. Any
                // other failure only shows its message.
                if (err is ApiException && err.statusCode == 401) handleApiError(err, silent = false)
                else if (err is ApiException && err.isNetworkError) {
                    // Network unreachable: keep every entry in the offline queue for a later sync
                    stampedEntries.forEach { entry ->
                        val unitId = entry["unit_id"]?.jsonPrimitive?.contentOrNull ?: ""
                        val logKind = if (unitId.startsWith("TR_80L_")) "LIPID_CHECK" else "DAILY_CHECK"
                        // The queued payload gets a log_kind by the same prefix rule. The live
                        // request is sent without it.
                        val enrichedEntry = buildJsonObject { entry.forEach { (k, v) -> put(k, v) }; put("log_kind", JsonPrimitive(logKind)) }
                        enqueueOffline(OfflineQueueEntry(
                            id = UUID.randomUUID().toString(),
                            type = "log",
                            targetId = unitId,
                            label = "Nhập nhanh hằng ngày · ${MesDomainRules.friendlyStationName(unitId)}",
                            loggedAt = nowIsoStr,
                            payload = enrichedEntry.toString(),
                            savedByEmail = state.user?.email ?: ""
                        ))
                    }
                    _uiState.update { it.copy(isOnline = false, showQuickDailySheet = false) }
                    emitMsg("📡 Mất mạng — Đã xếp ${entries.size} phiếu vào Hàng đợi Ngoại tuyến.")
                }
                else emitMsg(err.message ?: "Lưu bảng nhập nhanh thất bại.", isError = true)
            }
        }
    }

    private fun enqueueOffline(entry: OfflineQueueEntry) {
        // The list built here is the same one written to state and the one persisted, so storage
        // matches the state at the moment of this call.
        val updatedQueue = _uiState.value.offlineQueue + entry
        _uiState.update { it.copy(offlineQueue = updatedQueue) }
        // In demo mode the queue is kept only in memory.
        if (!_uiState.value.isDemoMode) {
            viewModelScope.launch(Dispatchers.IO) { storage.saveOfflineQueue(updatedQueue) }
        }
    }
}
