/*
 * Renders the field logbook as lazy-list content and one expandable row per log entry. The caller
 * supplies the UI state, the already filtered log list and callbacks, and this code only reads the
 * state and reports user actions back. Search text and unit filter always travel together through
 * onFilterChange, so either control resends the other's current value. The offline queue box
 * appears above the logs only while the queue holds entries. Each FieldLogRow keeps its own expand
 * flag and draws a compact summary plus a trace panel that opens on demand.
 */
package vn.brareto.algaesmart.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import vn.brareto.algaesmart.data.FieldLog
import vn.brareto.algaesmart.data.MesDomainRules
import vn.brareto.algaesmart.ui.components.OfflineQueueBanner
import vn.brareto.algaesmart.ui.components.formatShortTime
import vn.brareto.algaesmart.ui.theme.AlgaeSemanticColors
import vn.brareto.algaesmart.viewmodel.AlgaeSmartUiState

// Fills the lazy list of the logbook screen: the header with export, search and unit
// filters, the offline queue box, and the log rows.
private fun LazyListScope.logbookLazyContent(
    state: AlgaeSmartUiState,
    filteredLogs: List<FieldLog>,
    colors: AlgaeSemanticColors,
    onOpenExport: () -> Unit,
    onFilterChange: (String, String) -> Unit,
    unitChoices: List<String>,
    onSyncOffline: () -> Unit,
    onDeleteOffline: (String) -> Unit,
    onOpenLot: (String) -> Unit
) {
    // Fixed string keys on the header, queue box and empty card keep them distinct from the log
    // rows, whose keys all begin with "log_" followed by the id.
    item(key = "log_header") {
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(colors.cardBg).border(1.dp, colors.cardBorder, RoundedCornerShape(18.dp)).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Nhật ký Vận hành Hiện trường", color = colors.textPrimary, style = MaterialTheme.typography.titleLarge)
            Button(onClick = onOpenExport, modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp), shape = RoundedCornerShape(14.dp)) { Text("Xuất File Excel", maxLines = 2) }
            // Typing sends the new query together with the unchanged unit filter, so the filter
            // survives a search edit.
            OutlinedTextField(
                value = state.logSearchQuery,
                onValueChange = { onFilterChange(it, state.logUnitFilter) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                leadingIcon = { Text("🔎") },
                placeholder = { Text("Tìm mã lô / mã thùng / ca / tên trạm") }
            )
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A chip is selected only when its option equals state.logUnitFilter exactly. The
                // "ALL" option shows the count of every log in the dashboard, not the filtered
                // count, so it stays the same while searching; other options are shown through
                // MesDomainRules.friendlyStationName.
                unitChoices.forEach { option ->
                    FilterChip(
                        selected = state.logUnitFilter == option,
                        onClick = { onFilterChange(state.logSearchQuery, option) },
                        label = {
                            Text(if (option == "ALL") "Tất cả (${state.dashboard.fieldLogs.size})" else MesDomainRules.friendlyStationName(option))
                        },
                        modifier = Modifier.heightIn(min = 48.dp)
                    )
                }
            }
        }
    }
    // With an empty queue no item is emitted, so the list starts with the header and then the
    // logs.
    if (state.offlineQueue.isNotEmpty()) {
        item(key = "offline_queue_box") {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OfflineQueueBanner(
                    pendingCount = state.offlineQueue.size,
                    isSubmitting = state.isSubmitting,
                    onSync = onSyncOffline
                )
                // Each pending entry gets an amber border while lastError is blank and a danger
                // border once it holds text; the error line itself is shown under the same
                // condition.
                state.offlineQueue.forEach { entry ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(colors.cardBg)
                            .border(
                                1.dp,
                                if (entry.lastError.isBlank()) colors.amberBorder else colors.dangerBorder,
                                RoundedCornerShape(12.dp)
                            )
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(entry.title, color = colors.textPrimary, style = MaterialTheme.typography.titleSmall)
                            Text("Chờ gửi · ${formatShortTime(entry.createdAt)}", color = colors.textMuted, style = MaterialTheme.typography.bodySmall)
                            if (entry.lastError.isNotBlank()) Text("Lỗi: ${entry.lastError}", color = colors.dangerFg, style = MaterialTheme.typography.bodySmall)
                        }
                        // Deletion passes only entry.id, so the caller identifies queue entries by
                        // that id.
                        IconButton(onClick = { onDeleteOffline(entry.id) }, modifier = Modifier.size(48.dp)) {
                            Icon(Icons.Rounded.DeleteOutline, contentDescription = "Xóa phiếu ${entry.title}", tint = colors.dangerFg)
                        }
                    }
                }
            }
        }
    }
    // The empty card replaces the rows entirely, so the list never shows rows and the empty
    // message together.
    if (filteredLogs.isEmpty()) {
        item(key = "logs_empty") {
            EmptyMessageCard("Không tìm thấy nhật ký theo bộ lọc hiện tại. Thử đổi đơn vị, tìm mã lô/mã thùng/ca hoặc tạo phiếu nuôi mới.")
        }
    } else {
        // Lazy keys must be unique, so each id and loggedAt pair may appear only once in
        // filteredLogs; a log edited to a new loggedAt gets a new key and a fresh row. The
        // animation index is found with indexOf, which returns the first equal entry, so equal
        // logs share an index.
        items(
            items = filteredLogs,
            key = { item -> "log_${item.id}_${item.loggedAt}" }
        ) { fieldLog ->
            FieldLogRow(
                fieldLog = fieldLog,
                animationIndex = filteredLogs.indexOf(fieldLog),
                onOpenLot = onOpenLot
            )
        }
    }
}

@Composable
private fun FieldLogRow(
    fieldLog: FieldLog,
    animationIndex: Int,
    onOpenLot: (String) -> Unit
) {
    val colors = algaeColors()
    // Keying remember on id and loggedAt resets the row to collapsed whenever it is reused for a
    // different log.
    var expanded by remember(fieldLog.id, fieldLog.loggedAt) { mutableStateOf(false) }
    // The row's list position is passed as the cascade index, so the reveal timing of each row
    // follows its place in the filtered list.
    AlgaeCascadeReveal(
        isVisible = true,
        index = animationIndex,
        totalItems = 10,
        delayStep = 6
    ) {
        // The background alternates by position: index 0 uses cardBg, index 1 uses cardBgAlt,
        // index 2 uses cardBg again.
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(if (animationIndex % 2 == 0) colors.cardBg else colors.cardBgAlt).border(1.dp, colors.cardBorder, RoundedCornerShape(16.dp)).padding(vertical = 10.dp, horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // The unit label comes from friendlyUnitLabel with an empty fallback, then
                    // loses its leading "Đơn vị " text so it reads after the "Ca" prefix.
                    val unitLabel = friendlyUnitLabel(fieldLog.sourceUnit, "").removePrefix("Đơn vị ")
                    Text("Ca $unitLabel • ${formatDateTime(fieldLog.loggedAt)}", color = colors.textMuted, style = MaterialTheme.typography.labelSmall)
                    Text(friendlyLogType(fieldLog.logType), color = colors.textPrimary, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Blank values are replaced by a placeholder before detailText() is appended
                    // in parentheses, so the line is never just "()".
                    Text("${fieldLog.values.ifBlank { "Giá trị đang cập nhật…" }} (${fieldLog.detailText()})", color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
                    // The recorder line appears only when recordedBy is neither null nor blank.
                    if (!fieldLog.recordedBy.isNullOrBlank()) Text("Người ghi: ${fieldLog.recordedBy}", color = colors.textMuted, style = MaterialTheme.typography.labelSmall)
                }
                // The arrow only flips the local flag; nothing outside the row learns about the
                // expand state.
                AccessibleTapTarget(onClick = { expanded = !expanded }) {
                    Text(if (expanded) "▲" else "▼", color = accentGreen)
                }
            }
            // Expanding takes 360 ms with a decelerating curve and collapsing 280 ms with an
            // accelerating one, each combined with a fade.
            AnimatedVisibility(expanded, enter = expandVertically(animationSpec = tween(360, easing = LinearOutSlowInEasing)) + fadeIn(), exit = shrinkVertically(animationSpec = tween(280, easing = FastOutLinearInEasing)) + fadeOut()) {
                Column(modifier = Modifier.fillMaxWidth().background(colors.iconBg, RoundedCornerShape(12.dp)).padding(10.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    // This extra source line exists only when recordedAt is set, and then shows
                    // both the effective and the entry time.
                    fieldLog.recordedAt?.let { TraceValue("Nguồn dữ liệu", "Hiệu lực: ${formatDateTime(it)} · Nhập: ${formatDateTime(fieldLog.loggedAt)}") }
                    TraceValue("Nguồn dữ liệu", fieldLog.sourceRouteLabel)
                    TraceValue("Chỉ số tuần", fieldLog.weeklyMetricLabel)
                    TraceValue("Pha", fieldLog.phaseLabel)
                    // A missing bed code shows a fixed placeholder instead of an empty value.
                    TraceValue("Mã bồn", fieldLog.bedCode ?: "Chưa ghi nhận")
                    TraceValue("Sự kiện trạm", fieldLog.stationEventLabel)
                    TraceValue("Mức sự kiện", senseFeedLevelText(fieldLog.eventLevel))
                    // recordedAt is formatted with formatDateTimeVi when present and otherwise
                    // replaced by an "updating" text, unlike loggedAt below, which is always
                    // present.
                    TraceValue("Thời gian hiệu lực", fieldLog.recordedAt?.let(::formatDateTimeVi) ?: "Đang cập nhật")
                    TraceValue("Thời gian nhập hệ thống", formatDateTimeVi(fieldLog.loggedAt))
                    TraceValue("Lệnh liên quan", fieldLog.linkedCommandLabel)
                    // The lot line and its open button appear only for logs linked to a lot, and
                    // the button hands that lot code to onOpenLot.
                    fieldLog.linkedLotCode?.let { lotCode: String ->
                        TraceValue("Lô thu hoạch", lotCode)
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text("Mở hồ sơ lô thu hoạch", color = colors.infoFg, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                            AlgaeSecondaryButton(
                                text = "Mở",
                                onClick = { onOpenLot(lotCode) },
                                modifier = Modifier.heightIn(min = 48.dp)
                            )
                        }
                    }
                    // The batch line is skipped entirely when no batch label exists, unlike most
                    // trace lines, which always render.
                    fieldLog.linkedBatchLabel?.let { TraceValue("Mẻ liên quan", it) }
                    TraceValue("Giá trị dòng nhật ký", fieldLog.rawValueText)
                }
            }
        }
    }
}
