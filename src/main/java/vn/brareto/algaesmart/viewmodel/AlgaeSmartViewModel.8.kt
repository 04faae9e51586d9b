/*
 * Holds the screen's UI state in one state flow and manages the queue of entries saved while
 * offline. Deleting an entry filters it out of the state and, outside demo mode, writes the new
 * list to storage on the IO dispatcher. Syncing first parses each entry's stored JSON. It then
 * sends non-log entries one at a time and gathers log entries into a single batch call. Whatever
 * failed is saved as the new queue, and the outcome is reported. Demo mode never touches storage
 * or the network, and it withholds the web view token.
 */
package vn.brareto.algaesmart.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject
import vn.brareto.algaesmart.data.AlgaeSmartApi
import vn.brareto.algaesmart.data.ApiException
import vn.brareto.algaesmart.data.OfflineQueueEntry
import vn.brareto.algaesmart.data.SecureStorage

class AlgaeSmartViewModel(application: Application) : AndroidViewModel(application) {
    private val storage = SecureStorage(application)
    private val api: AlgaeSmartApi = AlgaeSmartApi(storage)
    private val _uiState = MutableStateFlow(AlgaeSmartUiState())
    /**
     * Removing an unknown id leaves the list unchanged, but outside demo mode the list is still
     * written back to storage.
     */
    fun deleteOfflineEntry(id: String) {
        val updated = _uiState.value.offlineQueue.filter { it.id != id }
        _uiState.update { it.copy(offlineQueue = updated) }

        if (!_uiState.value.isDemoMode) {
            viewModelScope.launch(Dispatchers.IO) {
                storage.saveOfflineQueue(updated)
            }
        }
    }

    fun syncOfflineQueueNow() {
        val queue = _uiState.value.offlineQueue
        // An empty queue returns before any state change, so no message is emitted.
        if (queue.isEmpty()) return

        // In demo mode the queue is simply cleared, as if every entry had succeeded.
        if (_uiState.value.isDemoMode) {
            _uiState.update { it.copy(offlineQueue = emptyList()) }
            emitMsg("✓ [Demo] Đã đồng bộ ${queue.size} bản ghi ngoại tuyến mẫu.", false)
            return
        }

        viewModelScope.launch {
            // The flag stays true until the final state update below clears it.
            _uiState.update { it.copy(isSyncingOfflineQueue = true) }

            var syncedCount = 0
            val remaining = mutableListOf<OfflineQueueEntry>()

            // Gom các nhật ký thuần khiết riêng biệt
            val pureLogs = mutableListOf<Pair<OfflineQueueEntry, kotlinx.serialization.json.JsonObject>>()

            // Every entry ends up either counted in syncedCount or copied into remaining with an
            // error text, so nothing leaves the queue without being accounted for.
            for (entry in queue) {
                val root = try {
                    api.json.parseToJsonElement(entry.payloadJson).jsonObject
                } catch (_: Throwable) {
                    null
                }

                // An entry whose payload fails to parse is kept with an error and is never sent.
                if (root == null) {
                    remaining.add(entry.copy(error = "Dữ liệu phiếu bị hỏng định dạng JSON"))
                    continue
                }

                // Nếu là nhật ký đơn lẻ (log), gom lại để đẩy gộp qua Batch API
                if (entry.kind == "log") {
                    pureLogs.add(entry to root)
                    continue
                }

                try {
                    // Các phiếu không phải log được gửi từng phiếu một
                    val actResult = api.submitStepAction(root)
                    if (actResult.ok) {
                        syncedCount++
                    } else {
                        remaining.add(entry.copy(error = actResult.error.ifBlank { "Máy chủ từ chối phiếu" }))
                    }
                } catch (e: Throwable) {
                    // A 401 is passed to handleApiError, but the entry is still kept in the queue
                    // for a later attempt.
                    if (e is ApiException && e.statusCode == 401) handleApiError(e, silent = false)
                    remaining.add(entry.copy(error = e.message ?: "Lỗi kết nối"))
                }
            }

            // Đẩy toàn bộ pureLogs còn kẹt trong hàng đợi lên Server bằng một lần gọi API duy nhất
            if (pureLogs.isNotEmpty()) {
                val logsArray = pureLogs.map { it.second }
                // Each log payload is wrapped as an object with kind "log" and the parsed payload,
                // in the same order as pureLogs.
                val batchItems = logsArray.map { logPayload ->
                    kotlinx.serialization.json.buildJsonObject {
                        put("kind", kotlinx.serialization.json.JsonPrimitive("log"))
                        put("payload", logPayload)
                    }
                }

                try {
                    val batchRes = api.syncOfflineLogs(batchItems)
                    // The batch keeps pureLogs order, so idx ties each failure message back to its
                    // entry. For example, a message at index 1 of three logs keeps the second
                    // entry and counts the other two as synced.
                    pureLogs.forEachIndexed { idx, (entry, _) ->
                        val errorMsg = batchRes.failedIndices[idx]
                        if (errorMsg != null) {
                            remaining.add(entry.copy(error = errorMsg))
                        } else {
                            syncedCount++
                        }
                    }
                } catch (e: Throwable) {
                    if (e is ApiException && e.statusCode == 401) handleApiError(e, silent = false)
                    // If the batch call throws, every log entry stays queued with the same error
                    // text.
                    pureLogs.forEach { (entry, _) ->
                        remaining.add(entry.copy(error = e.message ?: "Mất kết nối"))
                    }
                }
            }

            // The surviving list replaces the stored queue even when nothing was synced.
            withContext(Dispatchers.IO) {
                storage.saveOfflineQueue(remaining)
            }

            _uiState.update {
                it.copy(
                    isSyncingOfflineQueue = false,
                    offlineQueueSynced = remaining.isEmpty(),
                    offlineQueue = remaining,
                )
            }

            // refreshAll runs only when at least one entry was synced. With zero synced, only the
            // error message is shown.
            if (syncedCount > 0 && remaining.isEmpty()) {
                emitMsg("✓ Đã đồng bộ $syncedCount bản ghi ngoại tuyến lên máy chủ!", false)
                refreshAll()
            } else if (syncedCount > 0 && remaining.isNotEmpty()) {
                emitMsg("Đã đồng bộ $syncedCount phiếu; còn ${remaining.size} phiếu lỗi cần kiểm tra.", true)
                refreshAll()
            } else {
                emitMsg("Chưa thể đồng bộ — Vui lòng kiểm tra kết nối Wi-Fi/4G hoặc chi tiết lỗi trên phiếu.", true)
            }
        }
    }

    // ===== Web SCADA dashboard =====

    /** Token cho web view (không có ở demo mode). */
    fun getAuthTokenForWebView(): String? =
        if (_uiState.value.isDemoMode) null else storage.token

    /**
     * The mode string is stored as given, with no check against a known set of values.
     */
    fun setScadaViewMode(mode: String) {
        _uiState.update { it.copy(scadaViewMode = mode) }
    }

}
