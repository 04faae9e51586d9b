/*
 * Holds the screen's UI state in a StateFlow and turns a submitted step payload into a local demo
 * log entry, a server call, or an offline-queue entry. submitStepAction takes one snapshot of the
 * state, stamps the payload with a time, then branches on demo mode. The server path runs in
 * viewModelScope and writes loading and online flags back into the same flow. Success calls
 * refreshAll, a network failure hands an entry to enqueueOffline, and every outcome reaches the
 * user through emitMsg.
 */
package vn.brareto.algaesmart.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.util.UUID
import vn.brareto.algaesmart.data.AlgaeSmartApi
import vn.brareto.algaesmart.data.ApiException
import vn.brareto.algaesmart.data.FieldLog
import vn.brareto.algaesmart.data.MesDomainRules
import vn.brareto.algaesmart.data.OfflineQueueEntry

class AlgaeSmartViewModel(application: Application) : AndroidViewModel(application) {

    private val api: AlgaeSmartApi

    /**
     * Every branch below changes this through update with copy, so each change applies to the
     * latest value rather than to the earlier snapshot st.
     */
    private val _uiState: MutableStateFlow<AlgaeSmartUiState>

    // Stamps a step payload with its time, records it locally in demo mode, and otherwise
    // sends the step to the server, falling back to the offline queue on network errors.
    fun submitStepAction(payload: JsonObject, unitLabel: String, actionLabel: String) {
        // st is read once before any update; it supplies demo mode, the existing logs and the
        // user, and does not follow changes made later in the coroutine.
        val st = _uiState.value
        val nowIso = nowIsoStr()
        // All payload keys are copied and logged_at is added only when missing, so a caller's time
        // is kept; nowIso also becomes createdAt and the queue timestamp.
        val payloadWithTime = buildJsonObject {
            for ((key, value) in payload) {
                put(key, value)
            }
            if (!payload.containsKey("logged_at")) {
                put("logged_at", JsonPrimitive(nowIso))
            }
        }

        if (st.isDemoMode) {
            // A missing or blank unit_id falls back to Raceway_1 here, whereas the network-error
            // path falls back to unitLabel.
            val mockUnitId = payload["unit_id"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() } ?: "Raceway_1"
            // Values that are missing or not numeric become null through doubleOrNull.
            val mockOd = payload["od_680"]?.jsonPrimitive?.doubleOrNull
            val mockPh = payload["hand_ph"]?.jsonPrimitive?.doubleOrNull
            val mockNotes = payload["notes"]?.jsonPrimitive?.contentOrNull ?: ""
            
            // The id is one above the largest existing log id, or 11 when there are no logs; ids 3
            // and 7 give 8.
            val mockNewLog = FieldLog(
                id = (st.dashboard.fieldLogs.maxOfOrNull { it.id } ?: 10) + 1,
                unitId = mockUnitId,
                stepCode = payload["step_code"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() } ?: "MES",
                lotCode = payload["lot_code"]?.jsonPrimitive?.contentOrNull ?: "",
                sourceLotCode = payload["source_lot_code"]?.jsonPrimitive?.contentOrNull ?: "",
                action = payload["action"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() } ?: "DAILY_CHECK",
                title = "$actionLabel — ${MesDomainRules.friendlyStationName(mockUnitId)}",
                odValue = mockOd,
                handPh = mockPh,
                operator = st.user?.displayName ?: "Demo Operator",
                notes = mockNotes.ifBlank { "Ghi nhận trên Chế độ Xem trước (Demo)" },
                createdAt = nowIso
            )

            // Prepends the new log, raises doneToday by one and clears reviewLog in one update;
            // return then skips the server entirely.
            _uiState.update {
                it.copy(
                    dashboard = it.dashboard.copy(
                        fieldLogs = listOf(mockNewLog) + it.dashboard.fieldLogs,
                        summary = it.dashboard.summary.copy(doneToday = it.dashboard.summary.doneToday + 1)
                    ),
                    reviewLog = null
                )
            }
            emitMsg("✓ [Demo] Đã lưu $actionLabel cho ${MesDomainRules.friendlyStationName(mockUnitId)}")
            return
        }

        viewModelScope.launch {
            // Set before the call; both the success and failure handlers reset it to false.
            _uiState.update { it.copy(isLoggingStep = true) }
            val result = runCatching {
                api.submitStepAction(payloadWithTime)
            }
            result.onSuccess { res ->
                _uiState.update { it.copy(isLoggingStep = false, onlineStatus = true) }
                // Any reply marks the app online even when res.ok is false; a refusal shows
                // res.error as an error and skips refreshAll.
                if (res.ok) {
                    _uiState.update {
                        it.copy(
                            reviewLog = null
                        )
                    }
                    // Only the first triggered alert is added to the message.
                    val alertsStr = if (res.alertsTriggered.isNotEmpty()) {
                        " (${res.alertsTriggered.first()})"
                    } else ""
                    emitMsg("✓ ${res.message.ifBlank { "Đã lưu thành công!" }}$alertsStr")
                    refreshAll()
                } else {
                    emitMsg(res.error.ifBlank { "Máy chủ từ chối thao tác này." }, true)
                }
            }.onFailure { err ->
                _uiState.update { it.copy(isLoggingStep = false) }
                // A 401 is tested before network errors, so it is handed to handleApiError and
                // never queued.
                if (err is ApiException && err.statusCode == 401) {
                    handleApiError(err, false)
                } else if (err is ApiException && err.isNetworkError) {
                    val action = payload["action"]?.jsonPrimitive?.contentOrNull ?: "DAILY_LOG"
                    val unit = payload["unit_id"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() } ?: unitLabel
                    // A unit starting with TR_80L_ or a payload holding task_id counts as culture
                    // work; DAILY_LOG on Raceway_2 is queued as log, while DAILY_LOG on TR_80L_3
                    // is queued as step_action.
                    val isCulture = unit.startsWith("TR_80L_") || payload.containsKey("task_id")
                    val type = if (action == "DAILY_LOG" && !isCulture) "log" else "step_action"
                    // The queued payload is the time-stamped copy as JSON, so a later sync keeps
                    // the original logged_at.
                    val entry = OfflineQueueEntry(
                        id = UUID.randomUUID().toString(),
                        type = type,
                        unit = unit,
                        title = "$actionLabel · ${MesDomainRules.friendlyStationName(unit)}",
                        timestamp = nowIso,
                        payloadJson = payloadWithTime.toString(),
                        userEmail = st.user?.email ?: ""
                    )
                    enqueueOffline(entry)
                    _uiState.update { it.copy(onlineStatus = false, reviewLog = null) }
                    emitMsg("📡 Mất mạng — Đã lưu vào Hàng đợi Ngoại tuyến (${entry.title}). Sẽ tự đồng bộ khi có sóng!")
                } else {
                    // Any other failure shows its message, or a fixed fallback, as an error.
                    emitMsg(err.message ?: "Lưu thao tác thất bại.", true)
                }
            }
        }
    }
}
